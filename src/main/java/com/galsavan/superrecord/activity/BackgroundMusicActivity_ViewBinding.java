/*
 * Binds BackgroundMusicActivity's view fields to layout views by id, and clears them again. The
 * constructor looks up each id in source with findRequiredViewAsType, which fails with the given
 * field description if the view is missing or has another type. unbind nulls the same fields and
 * the stored target, and calling it a second time throws IllegalStateException. A new @BindView
 * field in the activity needs a matching line in both the constructor and unbind.
 */
package com.galsavan.superrecord.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.media.IjkVideoView;
import com.galsavan.superrecord.view.VideoPreviewImageView;

public class BackgroundMusicActivity_ViewBinding<T extends BackgroundMusicActivity> implements Unbinder {
  /**
   * Not null from construction until unbind; unbind checks for null to catch a second call.
   */
  protected T target;

  @UiThread
  public BackgroundMusicActivity_ViewBinding(T target, View source) {
    this.target = target;

    // The quoted text is used only in the error message and should name the field that is being
    // assigned.
    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.video_play_view, "field 'mVideoView'", IjkVideoView.class);
    target.closeBtn = Utils.findRequiredViewAsType(source, R.id.close_image, "field 'closeBtn'", ImageView.class);
    target.saveBtn = Utils.findRequiredViewAsType(source, R.id.video_save, "field 'saveBtn'", TextView.class);
    target.videoCurrentTime = Utils.findRequiredViewAsType(source, R.id.current_time, "field 'videoCurrentTime'", TextView.class);
    target.videoTotalTime = Utils.findRequiredViewAsType(source, R.id.total_time, "field 'videoTotalTime'", TextView.class);
    target.mVideoPreviewView = Utils.findRequiredViewAsType(source, R.id.video_preview, "field 'mVideoPreviewView'", VideoPreviewImageView.class);
    target.selectMusicBtn = Utils.findRequiredViewAsType(source, R.id.select_music, "field 'selectMusicBtn'", TextView.class);
    target.mFormerVolume = Utils.findRequiredViewAsType(source, R.id.origin_volume, "field 'mFormerVolume'", TextView.class);
    target.mMusicVolume = Utils.findRequiredViewAsType(source, R.id.music_volume, "field 'mMusicVolume'", TextView.class);
    target.mFormerSeekbar = Utils.findRequiredViewAsType(source, R.id.former_seek_bar, "field 'mFormerSeekbar'", SeekBar.class);
    target.mMusicSeekbar = Utils.findRequiredViewAsType(source, R.id.music_seek_bar, "field 'mMusicSeekbar'", SeekBar.class);
    target.mMusicName = Utils.findRequiredViewAsType(source, R.id.music_name, "field 'mMusicName'", TextView.class);
    target.mMusicDuration = Utils.findRequiredViewAsType(source, R.id.music_duration, "field 'mMusicDuration'", TextView.class);
    target.mReplaceMusic = Utils.findRequiredViewAsType(source, R.id.music_replace, "field 'mReplaceMusic'", TextView.class);
    target.mDeleteMusic = Utils.findRequiredViewAsType(source, R.id.music_delete, "field 'mDeleteMusic'", ImageView.class);
    target.mPlayContainer = Utils.findRequiredViewAsType(source, R.id.play_container, "field 'mPlayContainer'", RelativeLayout.class);
    target.mMusicContainer = Utils.findRequiredViewAsType(source, R.id.music_container, "field 'mMusicContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Detects a second unbind, because the last step below clears the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling each field releases the activity's references to the views, so it must cover every
    // field bound above.
    target.mVideoView = null;
    target.closeBtn = null;
    target.saveBtn = null;
    target.videoCurrentTime = null;
    target.videoTotalTime = null;
    target.mVideoPreviewView = null;
    target.selectMusicBtn = null;
    target.mFormerVolume = null;
    target.mMusicVolume = null;
    target.mFormerSeekbar = null;
    target.mMusicSeekbar = null;
    target.mMusicName = null;
    target.mMusicDuration = null;
    target.mReplaceMusic = null;
    target.mDeleteMusic = null;
    target.mPlayContainer = null;
    target.mMusicContainer = null;

    // Cleared last so the guard above throws on any later unbind.
    this.target = null;
  }
}
