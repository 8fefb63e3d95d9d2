/*
 * Lets the user choose a time range on a thumbnail strip, play only that range, and cut it into a
 * new mp4 file. start opens the activity for a result with path and duration extras, and
 * initialize reads them before wiring the listeners. Seek callbacks from the strip pause playback,
 * set the play interval and resume, and player callbacks pass position and state back to the
 * strip. A cut runs through VideoEditor with its progress in the loading title. On success the new
 * file replaces videoPath and plays, and hasCut lets the save button pass it to CopyFileTask.
 */
package com.galsavan.superrecord.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.base.BaseActivity;
import com.galsavan.superrecord.callback.MessageListener;
import com.galsavan.superrecord.ffmpeg.VideoEditor;
import com.galsavan.superrecord.task.CopyFileTask;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.media.IjkVideoView;
import com.galsavan.superrecord.view.thumbnail.VideoThumbnailView;
import com.jayfeng.lesscode.core.ToastLess;

import java.io.File;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class CutVideoActivity extends BaseActivity
    implements View.OnClickListener, IjkVideoView.VideoStateListener {


  @BindView(R.id.video_play_view)
  IjkVideoView mVideoView;

  @BindView(R.id.close_image)
  ImageView closeBtn;

  @BindView(R.id.video_save)
  TextView saveBtn;

  @BindView(R.id.save_btn)
  ImageView previewBtn;
  @BindView(R.id.thumb_video_view)
  VideoThumbnailView mVideoThumbnailView;

  /**
   * Starts as the path from the intent and is replaced by each successful cut's output path, so
   * later cuts and saves work on the latest file.
   */
  private String videoPath;
  private long duration;

  /**
   * Only onCutSuccess sets this, so saving is refused until at least one cut has finished.
   */
  private boolean hasCut = false;

  private void seekVideo(int position) {

    this.mVideoView.seekTo(position);
  }

  /**
   * progress is shown as a percentage, e.g. prefix "cutting" with progress 42 gives "cutting 42%".
   */
  private void showProgress(int progress, String prefix) {
    updateLoadingTitle(String.format("%s %d%%", prefix, progress));
  }

  public static void start(Activity activity, String path, long duration, int requestCode) {

    Intent intent = new Intent(activity, CutVideoActivity.class);
    intent.putExtra("path", path);
    intent.putExtra("duration", duration);
    activity.startActivityForResult(intent, requestCode);
  }

  /**
   * The output file's path arrives as the message string from VideoEditor's onMessage.
   */
  private void onCutSuccess(String path) {
    ToastLess.$("剪辑成功！");

    // Playback is stopped and the render mode set before the new path is loaded, and only then is
    // it started.
    this.mVideoView.stopPlayback();
    this.mVideoView.setRender(IjkVideoView.RENDER_TEXTURE_VIEW);
    //剪辑成功
    this.hasCut = true;

    this.dismissLoading();
    videoPath = path;
    this.mVideoView.setVideoPath(this.videoPath);
    this.mVideoView.start();

    //重置缩略图
    this.mVideoThumbnailView.reset();
  }

  private void onCutFailed(String message) {
    ToastLess.$("剪辑失败！");
    this.dismissLoading();
  }

  private void readIntent() {

    Intent intent = getIntent();
    // On any missing or invalid extra the activity finishes, but return only leaves readIntent, so
    // initialize still goes on to setupListeners.
    if (intent == null) {
      finish();
      return;
    }

    videoPath = intent.getStringExtra("path");
    if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
      finish();
      return;
    }
    // A value of -1 is the default when the extra is absent, so it is treated as missing.
    duration = intent.getLongExtra("duration", -1L);
    if (duration == -1L) {
      finish();
      return;
    }
  }

  @Override public Toolbar getToolbar() {
    return null;
  }

  private void setupListeners() {
    //mp4或mkv格式切换播放器类型
    if (!TextUtils.isEmpty(videoPath)) {
      // For example, "/x/clip.MP4" gives "MP4", then "mp4", which selects player type 3. A path
      // with no dot gives lastIndexOf -1, so the whole path is used.
      String extension = videoPath.substring(videoPath.lastIndexOf(".") + 1);
      if (!TextUtils.isEmpty(extension)) {
        extension = extension.toLowerCase();
        boolean defaultPlay =
            TextUtils.equals(extension, "mp4") || TextUtils.equals(extension, "mkv");
        if (defaultPlay) {
          mVideoView.setPlayerType(3);
        }
      }
    }
    this.mVideoView.setVideoPath(this.videoPath);

    this.mVideoView.setVideoStateListener(this);
    this.mVideoView.setShowPlayOption(true);

    this.mVideoThumbnailView.setOnVideoSeekListener(
        new VideoThumbnailView.OnVideoSeekListener() {
          @Override public void onSeekStart() {
            pausePlayback();
          }

          @Override public void onSeekStop() {
            //获取剪辑区间
            long[] interval = mVideoThumbnailView.getCutInterval();
            mVideoView.setPlayInterval(interval[0], interval[1]);
            seekVideo((int) interval[0]);
            //恢复播放
            startPlayback();
          }

          @Override public void onSeekUpdate(int position) {
            //拖动改变视频播放位置
            long[] interval = mVideoThumbnailView.getCutInterval();
            // Seeking only happens while the range is non-empty, with start before end.
            if (interval[0] < interval[1]) {
              seekVideo(position);
            }
          }
        });
      this.previewBtn.setOnClickListener(this);
      this.closeBtn.setOnClickListener(this);
      this.saveBtn.setOnClickListener(this);
  }

  private boolean startPlayback() {
    this.mVideoView.start();
    return true;
  }

  private void pausePlayback() {
    IjkMediaPlayer.native_profileEnd();
    this.mVideoView.pause();
  }

  private void cutVideo() {
    long totalLength = this.mVideoView.getDuration();
    long[] interval = mVideoThumbnailView.getCutInterval();

    // Example: with a total length of 10000 and an interval of [0, 10000], the span 10000 is not
    // less than 10000, so nothing is cut. With [2000, 8000] the span is 6000 and the cut goes
    // ahead.
    if (interval[1] - interval[0] >= totalLength) {
      ToastLess.$("未选择视频需要剪辑区间");
      return;
    }
    this.showLoading("正在剪辑中  ");
    // The output name is the current time in milliseconds plus ".mp4", placed in
    // FileUtils.VIDEO_DIR.
    VideoEditor.cutVideo(this, mVideoView.getTrackInfo(), videoPath, FileUtils.VIDEO_DIR,  System.currentTimeMillis() + ".mp4", interval[0], interval[1],
        new MessageListener() {
          // progress is shown as the percentage in the loading title.
          @Override public void onProgress(int progress, String message) {
            showProgress(progress, "正在剪辑中  ");
          }

          @Override public void onMessage(String message) {
            onCutSuccess(message);
          }

          @Override public void onError(String message) {
            onCutFailed(message);
          }
        });
  }

  @Override public void onVideoProgress(long position, long duration, int bufferPercentage) {
    // Player callbacks can arrive after the bindings are cleared, so the strip is checked for
    // null.
    if (mVideoThumbnailView != null) {
      mVideoThumbnailView.onVideoProgressUpdate(position, duration, bufferPercentage);
    }
  }

  @Override public int getLayoutId() {
    return R.layout.activity_cut_video;
  }

  @Override public void onPreInit() {

  }

  @Override public void initialize() {
    readIntent();
    setupListeners();
  }

  @Override public void onVideoPrepared() {
    // The duration is only known once the player is prepared, so the strip is set up here with a
    // range from 0 to the full length.
    long totalLength = this.mVideoView.getDuration();

    this.mVideoThumbnailView.setVideoInfo(videoPath, 0L, totalLength);
  }

  @Override public void onVideoStart() {
    int position = this.mVideoView.getCurrentPosition();
    if (this.mVideoThumbnailView != null) {
      this.mVideoThumbnailView.onVideoStart(position);
    }
  }

  @Override public void onVideoPause() {
    if (this.mVideoThumbnailView != null) {
      this.mVideoThumbnailView.onVideoPause();
    }
  }

  @Override public void onVideoComplete() {
    if (this.mVideoThumbnailView != null) {
      this.mVideoThumbnailView.onVideoComplete();
    }
  }

  /**
   * The ids differ from the field names: save_btn, held by previewBtn, starts a cut, while
   * video_save, held by saveBtn, saves the result.
   */
  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.close_image:
        finish();
        break;
      case R.id.video_save:
        if (this.hasCut) {
          new CopyFileTask(this, videoPath).execute();
        } else {
          ToastLess.$("您还未开始剪辑视频！");
        }
        break;
      case R.id.save_btn:
        cutVideo();
        break;
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Playback resumes each time the activity comes back to the foreground, and it is paused in
    // onStop.
    startPlayback();
  }

  @Override protected void onStop() {
    super.onStop();
    pausePlayback();
  }

}
