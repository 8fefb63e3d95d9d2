// Stand-in for SmartRefreshLayout (com.scwang.smartrefresh.layout.SmartRefreshLayout), written from
// the app's callers: a container for one content view that can be pulled past the content's top or
// end, showing the globally created header or footer, and springs back on release.
package com.scwang.smartrefresh.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * Moves the first child, the header and the footer together: a drag the content can't scroll turns
 * into an offset of half the finger's travel, capped at a third of the layout's height, and it
 * animates back to zero on release.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static DefaultRefreshHeaderCreator headerCreator;
    private static DefaultRefreshFooterCreator footerCreator;

    public static void setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator creator) {
        headerCreator = creator;
    }

    public static void setDefaultRefreshFooterCreator(DefaultRefreshFooterCreator creator) {
        footerCreator = creator;
    }

    private final int touchSlop;
    private int[] primaryColors;
    private View content;
    private View header;
    private View footer;
    private float downY;
    private float offset;
    private boolean dragging;
    private ValueAnimator springBack;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public RefreshLayout setPrimaryColorsId(int... colorIds) {
        primaryColors = new int[colorIds.length];
        for (int n = 0; n < colorIds.length; n++) {
            primaryColors[n] = ContextCompat.getColor(getContext(), colorIds[n]);
        }
        applyColors();
        return this;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = getChildCount() > 0 ? getChildAt(0) : null;
        if (headerCreator != null) {
            header = headerCreator.createRefreshHeader(getContext(), this).getView();
            addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        if (footerCreator != null) {
            footer = footerCreator.createRefreshFooter(getContext(), this).getView();
            addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        applyColors();
        moveTo(0);
    }

    private void applyColors() {
        if (primaryColors == null) {
            return;
        }
        if (header instanceof RefreshHeader) {
            ((RefreshHeader) header).setPrimaryColors(primaryColors);
        }
        if (footer instanceof RefreshFooter) {
            ((RefreshFooter) footer).setPrimaryColors(primaryColors);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        moveTo(offset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (content == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                if (springBack != null && springBack.isRunning()) {
                    springBack.cancel();
                    downY -= offset * 2;
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev);
                break;
            default:
                break;
        }
        return dragging;
    }

    /** Starts a drag once the touch has moved past the slop toward an end the content can't scroll past. */
    private void startDragIfPulled(MotionEvent ev) {
        float dy = ev.getY() - downY;
        if (dy > touchSlop && header != null && !canScroll(content, -1)
                || dy < -touchSlop && footer != null && !canScroll(content, 1)) {
            downY += dy > 0 ? touchSlop : -touchSlop;
            dragging = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch; the gesture may still become a pull.
                return content != null;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDragIfPulled(ev);
                }
                if (dragging) {
                    float pulled = (ev.getY() - downY) / 2;
                    if (pulled > 0 && header == null || pulled < 0 && footer == null) {
                        pulled = 0;
                    }
                    int limit = getHeight() / 3;
                    moveTo(Math.max(-limit, Math.min(limit, pulled)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // This stub always springs back to rest on release and never enters a refreshing
                // or loading state, unlike SmartRefreshLayout, which holds the header or footer
                // open and notifies its refresh or load-more listener when pulled far enough.
                if (offset != 0) {
                    release();
                }
                return true;
            default:
                return true;
        }
    }

    /** Animates the pulled content back to rest. */
    private void release() {
        springBack = ValueAnimator.ofFloat(offset, 0);
        springBack.setDuration(250);
        springBack.addUpdateListener(animation -> moveTo((Float) animation.getAnimatedValue()));
        springBack.start();
    }

    private void moveTo(float value) {
        offset = value;
        if (content != null) {
            content.setTranslationY(value);
        }
        if (header != null) {
            header.setTranslationY(value - header.getHeight());
        }
        if (footer != null) {
            footer.setTranslationY(value + footer.getHeight());
        }
    }

    /** True when the view, or any visible view inside it, can still scroll that way. */
    private static boolean canScroll(View view, int direction) {
        if (view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int n = 0; n < group.getChildCount(); n++) {
                View child = group.getChildAt(n);
                if (child.getVisibility() == VISIBLE && canScroll(child, direction)) {
                    return true;
                }
            }
        }
        return false;
    }
}
