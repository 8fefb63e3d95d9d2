/*
 * Fills a RecordFragmentDialog's five view fields from a source view. It routes taps on both
 * buttons to target.onClick through DebouncingOnClickListener, which drops a click that follows
 * too soon after the previous one. It keeps references to the two button views so that unbind can
 * detach their listeners, clear every bound field and release the target. Calling unbind a second
 * time throws.
 */
package com.galsavan.superrecord.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsavan.superrecord.R;

public class RecordFragmentDialog_ViewBinding<T extends RecordFragmentDialog> implements Unbinder {
    /**
     * Set to null by unbind, which marks the binding as cleared.
     */
    protected T target;

    /**
     * Held only so unbind can remove the click listener from the same view.
     */
    private View leftBtnView;

    private View rightBtnView;

    @UiThread
    public RecordFragmentDialog_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws with this description if the id is missing from the source
        // layout.
        view = Utils.findRequiredView(source, R.id.left_btn, "field 'mLeftBtn' and method 'onClick'");
        target.mLeftBtn = Utils.castView(view, R.id.left_btn, "field 'mLeftBtn'", TextView.class);
        leftBtnView = view;
        // Debouncing drops rapid repeated taps, so one quick double tap cannot dismiss the dialog
        // twice or run onRightClick twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.right_btn, "field 'mRightBtn' and method 'onClick'");
        target.mRightBtn = Utils.castView(view, R.id.right_btn, "field 'mRightBtn'", TextView.class);
        rightBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        // The title, content and container views only need a typed lookup, with no listener
        // attached.
        target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitleView'", TextView.class);
        target.mContentView = Utils.findRequiredViewAsType(source, R.id.content, "field 'mContentView'", TextView.class);
        target.mContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'mContainer'", FrameLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind call fails here instead of calling setOnClickListener on the
        // already-nulled button views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mLeftBtn = null;
        target.mRightBtn = null;
        target.mTitleView = null;
        target.mContentView = null;
        target.mContainer = null;

        // Removing the listeners releases their references to the target before the views
        // themselves are dropped.
        leftBtnView.setOnClickListener(null);
        leftBtnView = null;
        rightBtnView.setOnClickListener(null);
        rightBtnView = null;

        this.target = null;
    }
}
