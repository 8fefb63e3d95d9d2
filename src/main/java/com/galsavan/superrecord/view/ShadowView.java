/*
 * Paints a vertical shadow over its whole measured area, darkest at the bottom with half-opaque
 * black, fading through quarter-opaque black to transparent at the top. The GradientDrawable is
 * created on the first draw and reused.
 */
package com.galsavan.superrecord.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

public class ShadowView extends View {
    private Drawable mDrawable;


    public ShadowView(Context context) {
        super(context);
    }

    public ShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShadowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawable == null) {
            mDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[] {0x80000000, 0x40000000, Color.TRANSPARENT});
        }
        // Bounds are reset on every draw so a size change after the first draw still fills the
        // view.
        mDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
        mDrawable.draw(canvas);
    }
}
