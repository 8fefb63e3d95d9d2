/*
 * Binds VideoToGifActivity's annotated view fields. The constructor looks up each view by id in
 * the given root and stores it in the activity's field, and unbind clears those fields again so
 * the activity keeps no views afterwards.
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
import com.galsavan.superrecord.view.thumbnail.VideoThumbnailView;

public class VideoToGifActivity_ViewBinding<T extends VideoToGifActivity> implements Unbinder {
  protected T target;

  @UiThread
  public VideoToGifActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup is required: a missing id or a view of another type throws, and the quoted field
    // name appears in the message.
    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.video_play_view, "field 'mVideoView'", IjkVideoView.class);
    target.closeBtn = Utils.findRequiredViewAsType(source, R.id.close_image, "field 'closeBtn'", ImageView.class);
    target.videoToGif = Utils.findRequiredViewAsType(source, R.id.video_to_gif, "field 'videoToGif'", TextView.class);
    target.mVideoThumbnailView = Utils.findRequiredViewAsType(source, R.id.video_thumbnail_view, "field 'mVideoThumbnailView'", VideoThumbnailView.class);
    target.mDetailThumbnailView = Utils.findRequiredViewAsType(source, R.id.detail_thumbnail_view, "field 'mDetailThumbnailView'", VideoThumbnailView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, since target is cleared at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mVideoView = null;
    target.closeBtn = null;
    target.videoToGif = null;
    target.mVideoThumbnailView = null;
    target.mDetailThumbnailView = null;

    this.target = null;
  }
}
