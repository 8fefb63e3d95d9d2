/*
 * Binds the seven views of the reversal screen and clears them again. The constructor looks up
 * each required view by id in the root view, checks its type, and stores it in the activity's
 * package-visible fields. unbind nulls the same seven fields, then the target, so a second call
 * throws instead of clearing twice.
 */
package com.galsavan.superrecord.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.media.IjkVideoView;
import com.galsavan.superrecord.view.VideoPreviewImageView;

public class BackRunActivity_ViewBinding<T extends BackRunActivity> implements Unbinder {
  protected T target;

  @UiThread
  public BackRunActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each ButterKnife lookup fails at once, naming the quoted field, if the id is missing from
    // the layout or the view has another type, so layout mismatches surface at bind time.
    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.video_play_view, "field 'mVideoView'", IjkVideoView.class);
    target.closeBtn = Utils.findRequiredViewAsType(source, R.id.close_image, "field 'closeBtn'", ImageView.class);
    target.saveBtn = Utils.findRequiredViewAsType(source, R.id.video_save, "field 'saveBtn'", TextView.class);
    target.videoCurrentTime = Utils.findRequiredViewAsType(source, R.id.current_time, "field 'videoCurrentTime'", TextView.class);
    target.videoTotalTime = Utils.findRequiredViewAsType(source, R.id.total_time, "field 'videoTotalTime'", TextView.class);
    target.mVideoPreviewView = Utils.findRequiredViewAsType(source, R.id.video_preview, "field 'mVideoPreviewView'", VideoPreviewImageView.class);
    target.videoPreviewBtn = Utils.findRequiredViewAsType(source, R.id.preview_btn, "field 'videoPreviewBtn'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing every field stops the activity from holding these views after teardown.
    target.mVideoView = null;
    target.closeBtn = null;
    target.saveBtn = null;
    target.videoCurrentTime = null;
    target.videoTotalTime = null;
    target.mVideoPreviewView = null;
    target.videoPreviewBtn = null;

    this.target = null;
  }
}
