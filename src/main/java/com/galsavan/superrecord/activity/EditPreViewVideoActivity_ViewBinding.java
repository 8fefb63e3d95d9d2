/*
 * Connects the editor's layout to its fields. The constructor looks up each required view by id
 * and stores it on the activity, and clicks on the close and save views reach onClick through a
 * debouncing listener. unbind reverses all of this, and after it the activity's view fields are
 * null.
 */
package com.galsavan.superrecord.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.media.IjkVideoView;
import com.galsavan.superrecord.view.VideoPreviewImageView;

public class EditPreViewVideoActivity_ViewBinding<T extends EditPreViewVideoActivity> implements Unbinder {
    protected T target;

    /**
     * Kept so that unbind can detach the click listeners it added.
     */
    private View closeBtnView;
    private View saveBtnView;

    @UiThread
    public EditPreViewVideoActivity_ViewBinding(final T target, View source) {
        this.target = target;

        // A required lookup fails at once if the id is missing or the view has another type,
        // rather than leaving the field null.
        target.mVideoView = Utils.findRequiredViewAsType(source, R.id.video_play_view, "field 'mVideoView'", IjkVideoView.class);
        target.currentTime = Utils.findRequiredViewAsType(source, R.id.current_time, "field 'currentTime'", TextView.class);
        target.totalTime = Utils.findRequiredViewAsType(source, R.id.long_time, "field 'totalTime'", TextView.class);
        target.videoPreviewView = Utils.findRequiredViewAsType(source, R.id.video_preview, "field 'videoPreviewView'", VideoPreviewImageView.class);
        target.functionRecycle = Utils.findRequiredViewAsType(source, R.id.function_recycle, "field 'functionRecycle'", RecyclerView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.close_image, "field 'closeBtn' and method 'onClick'");
        target.closeBtn = Utils.castView(view, R.id.close_image, "field 'closeBtn'", ImageView.class);
        closeBtnView = view;
        // The debouncing listener ignores repeated taps in quick succession, so a double tap on
        // close or save reaches onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.save_btn, "field 'saveBtn' and method 'onClick'");
        target.saveBtn = Utils.castView(view, R.id.save_btn, "field 'saveBtn'", TextView.class);
        saveBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind throws, because target is null after the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Nulling these fields is why the activity's callbacks check its views for null.
        target.mVideoView = null;
        target.currentTime = null;
        target.totalTime = null;
        target.videoPreviewView = null;
        target.functionRecycle = null;
        target.closeBtn = null;
        target.saveBtn = null;

        closeBtnView.setOnClickListener(null);
        closeBtnView = null;
        saveBtnView.setOnClickListener(null);
        saveBtnView = null;

        this.target = null;
    }
}
