/*
 * Wires the five views of a CutVideoActivity layout, including the thumbnail strip, into that
 * activity's fields and later clears them. The constructor looks up each view by id under the
 * given root view and casts it to its field's type. unbind nulls every field and then drops the
 * target, so a second call throws.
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

public class CutVideoActivity_ViewBinding<T extends CutVideoActivity> implements Unbinder {
  protected T target;

  @UiThread
  public CutVideoActivity_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is not found under source, and the quoted field name
    // appears in that error message.
    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.video_play_view, "field 'mVideoView'", IjkVideoView.class);
    target.closeBtn = Utils.findRequiredViewAsType(source, R.id.close_image, "field 'closeBtn'", ImageView.class);
    target.saveBtn = Utils.findRequiredViewAsType(source, R.id.video_save, "field 'saveBtn'", TextView.class);
    target.previewBtn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field 'previewBtn'", ImageView.class);
    // The activity's own callbacks check this field for null, because unbind may clear it while
    // player events are still arriving.
    target.mVideoThumbnailView = Utils.findRequiredViewAsType(source, R.id.thumb_video_view, "field 'mVideoThumbnailView'", VideoThumbnailView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // This guard fires once target has been set to null at the end of an earlier unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mVideoView = null;
    target.closeBtn = null;
    target.saveBtn = null;
    target.previewBtn = null;
    target.mVideoThumbnailView = null;

    this.target = null;
  }
}
