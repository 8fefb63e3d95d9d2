/*
 * Plays a video given by path and duration, makes a reversed copy of it, and saves that copy.
 * start launches the screen for a result, and initialize checks the extras before wiring the
 * player, the buttons and the preview strip. Reversal runs in two VideoEditor stages: first a cut
 * from 0 to duration, then a reverse of the cut file. Progress from both stages is mapped onto one
 * loading label that runs from 0 to 99 percent. On success the player switches to the reversed
 * file, and the reversed flag unlocks saving through CopyFileTask.
 */
package com.galsavan.superrecord.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.base.BaseActivity;
import com.galsavan.superrecord.bean.DubbingAudioModel;
import com.galsavan.superrecord.callback.MessageListener;
import com.galsavan.superrecord.ffmpeg.VideoEditor;
import com.galsavan.superrecord.task.CopyFileTask;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.util.TimeUtils;
import com.galsavan.superrecord.media.IjkVideoView;
import com.galsavan.superrecord.view.VideoPreviewImageHelper;
import com.galsavan.superrecord.view.VideoPreviewImageView;
import com.jayfeng.lesscode.core.ToastLess;

import java.io.File;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class BackRunActivity extends BaseActivity implements View.OnClickListener, IjkVideoView.VideoStateListener {
    @BindView(R.id.video_play_view)
    IjkVideoView mVideoView;
    @BindView(R.id.close_image)
    ImageView closeBtn;
    @BindView(R.id.video_save)
    TextView saveBtn;
    @BindView(R.id.current_time)
    TextView videoCurrentTime;
    @BindView(R.id.total_time)
    TextView videoTotalTime;
    @BindView(R.id.video_preview)
    VideoPreviewImageView mVideoPreviewView;
    @BindView(R.id.preview_btn)
    TextView videoPreviewBtn;
    /**
     * Starts as the intent path and is replaced by the reversed output on success, so the preview,
     * playback and save all follow the newest file.
     */
    private String videoPath;
    /**
     * Read from the intent; it is checked against 10000 in startReverse and used as the end point
     * of the cut.
     */
    private long duration;
    /**
     * Set to true only in onReverseSuccess; it gates the save button.
     */
    private boolean reversed = false;

    /**
     * The path must name an existing file and duration must not be -1, or parseIntent finishes the
     * screen at once.
     */
    public static void start(Activity activity, String path, long duration, int requestCode) {
        Intent starter = new Intent(activity, BackRunActivity.class);
        starter.putExtra("path", path);
        starter.putExtra("duration", duration);
        activity.startActivityForResult(starter, requestCode);
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_back_run;
    }

    @Override
    public void initialize() {
        // parseIntent may call finish, but setupViews still runs afterwards with whatever values
        // were read.
        parseIntent();

        setupViews();
    }

    private void seekVideo(int positionMs) {
        mVideoView.seekTo(positionMs);
    }

    @Override
    public void onVideoPrepared() {

    }

    @Override
    public void onVideoStopped() {

    }

    @Override
    public void onVideoStart() {
        // The preview strip gets the player position at start and at pause, and each progress tick
        // below.
        mVideoPreviewView.onVideoStart(mVideoView.getCurrentPosition());
    }

    @Override
    public void onVideoPause() {
        long currentPosition = mVideoView.getCurrentPosition();
        mVideoPreviewView.onVideoPause(currentPosition);
    }

    @Override
    public void onVideoComplete() {
        mVideoPreviewView.onVideoComplete();
        // The current-time label is set to the full length, not to the last reported progress.
        videoCurrentTime.setText(TimeUtils.formatTime(mVideoView.getDuration()));
    }

    @Override
    public void onVideoProgress(long currentPosition, long duration, int currentBuffer) {
        videoCurrentTime.setText(TimeUtils.formatTime(currentPosition));
        mVideoPreviewView.onVideoProgressUpdate(currentPosition, duration, currentBuffer);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_image:
                finish();
                break;
            case R.id.preview_btn:
                startReverse();
                break;
            // Saving is refused until a reversal has succeeded; by then videoPath points at the
            // reversed file.
            case R.id.video_save:
                if (reversed) {
                    new CopyFileTask(BackRunActivity.this, videoPath).execute();
                } else {
                    ToastLess.$("视频未进行倒放处理");
                }
                break;
        }
    }

    private void showProgress(int percent, String tips) {
        // For example, tips "T" and percent 40 give the label "T 40%".
        updateLoadingTitle(String.format("%s %d%%", tips, percent));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback starts on every resume, including when the screen is first shown, and pauses in
        // onStop.
        resumePlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        pausePlayback();
    }

    /**
     * 继续播放
     */
    private boolean resumePlayback() {
        mVideoView.start();
        return true;
    }

    /**
     * 暂停播放
     */
    private void pausePlayback() {
        IjkMediaPlayer.native_profileEnd();
        mVideoView.pause();
    }

    private void startReverse() {
        // Only clips with a duration of 10000 or less can be reversed; longer ones get a message
        // before any loading dialog appears.
        if (duration > 10000) {
            Toast.makeText(this, "仅支持倒放10秒以内的视频片段", Toast.LENGTH_SHORT).show();
            ToastLess.$("仅支持倒放10秒以内的视频片段");
            return;
        }

        showLoading("正在倒放中  ");

        // A millisecond timestamp keeps the cut file's name distinct from earlier runs.
        String outputName = System.currentTimeMillis() + ".mp4";
        // The cut stage's onMessage value is treated as the path of the cut file and becomes the
        // input of the reverse stage.
        VideoEditor.cutVideo(this, mVideoView.getTrackInfo(), videoPath, FileUtils.OUTPUT_DIR, outputName, 0, duration, new MessageListener() {
            @Override
            public void onProgress(int code, String status) {
                // The cut stage fills only the first fifth of the bar: a code of 100 shows as 20%.
                showProgress(code / 5, "正在倒放中  ");
            }

            @Override
            public void onMessage(String message) {
                // The reversed output gets its own prefixed, timestamped name, separate from the
                // cut file.
                String reverseOut = FileUtils.OUTPUT_DIR + "reverse-" + System.currentTimeMillis() + ".mp4";
                VideoEditor.reverseVideo(message, reverseOut, true, new MessageListener() {
                    @Override
                    public void onProgress(int code, String status) {
                        // Maps 0–100 onto 20–100, then caps the result at 99 so 100% never appears
                        // before success; for example 50 gives 50*4/5+20 = 60, and 100 gives 100,
                        // which becomes 99.
                        code = code * 4 / 5 + 20;
                        if (code >= 100) {
                            code = 99;
                        }
                        showProgress(code, "正在倒放中  ");
                    }

                    @Override
                    public void onMessage(String reversedPath) {
                        Log.e("-main-", reversedPath);
                        onReverseSuccess(reversedPath);
                    }

                    @Override
                    public void onError(String error) {
                        onReverseFailed(error);
                    }
                });
            }

            @Override
            public void onError(String message) {
                onReverseFailed(message);
            }
        });

    }

    private void onReverseSuccess(String path) {
        ToastLess.$("倒放成功");
        // Pointing both videoPath and the preview helper at the new file makes the total time, the
        // preview strip and a later save use it.
        videoPath = path;
        VideoPreviewImageHelper.get().setVideoPath(videoPath);
        videoTotalTime.setText(TimeUtils.formatTime(VideoPreviewImageHelper.get().getDuration()));

        // The old playback is stopped and the render switched to a texture view before the new
        // path is loaded and started.
        mVideoView.stopPlayback();
        mVideoView.setRender(IjkVideoView.RENDER_TEXTURE_VIEW);
        reversed = true;
        dismissLoading();
        mVideoView.setVideoPath(videoPath);
        mVideoView.start();
    }

    /**
     * Failures from either stage end here; the message is ignored and reversed is left unchanged,
     * so an earlier success still allows saving.
     */
    private void onReverseFailed(String msg) {
        ToastLess.$("倒放失败！");
        dismissLoading();
    }

    private void setupViews() {
        if (!TextUtils.isEmpty(videoPath)) {
            // Takes the text after the last dot; with no dot, lastIndexOf returns -1 and the whole
            // path becomes the extension.
            String extension = videoPath.substring(videoPath.lastIndexOf(".") + 1);
            if (!TextUtils.isEmpty(extension)) {
                extension = extension.toLowerCase();
                // Only mp4 or mkv, in any letter case, switch the player to type 3; other files
                // keep the default type.
                if (TextUtils.equals(extension, "mp4") || TextUtils.equals(extension, "mkv")) {
                    mVideoView.setPlayerType(3);
                }
            }
        }
        mVideoView.setVideoPath(videoPath);
        mVideoView.setVideoStateListener(this);
        mVideoView.setShowPlayBtn(true);
        videoPreviewBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);


        // This must be set before getDuration is read at the end of this method to fill the
        // total-time label.
        VideoPreviewImageHelper.get().setVideoPath(videoPath);

        mVideoPreviewView.setVideoPreviewListener(new VideoPreviewImageView.OnVideoPreviewListener() {
            @Override
            public void needPauseVideo() {
                pausePlayback();
            }

            @Override
            public void needSeekVideo(long position) {
                seekVideo((int) position);
                videoCurrentTime.setText(TimeUtils.formatTime(position));
                // Seeking back to position 0 also pauses playback.
                if (position == 0) {
                    pausePlayback();
                }
            }

            // The dubbing callbacks are left empty; this screen uses only pause and seek.
            @Override
            public void onStopDubbing() {

            }

            @Override
            public void onSelectedDubbing(DubbingAudioModel model) {

            }

            @Override
            public void onSelectedCanceled() {

            }
        });

        videoCurrentTime.setText(TimeUtils.formatTime(0L));
        videoTotalTime.setText(TimeUtils.formatTime(VideoPreviewImageHelper.get().getDuration()));
    }

    private void parseIntent() {
        Intent starter = getIntent();
        // Every failed check below finishes the screen: no intent, an empty path or missing file,
        // or no duration extra.
        if (starter == null) {
            finish();
            return;
        }
        videoPath = starter.getStringExtra("path");

        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            finish();
            return;
        }
        duration = starter.getLongExtra("duration", -1);

        // Only the default -1 is rejected; any other value, including 0, is accepted.
        if (duration == -1) {
            finish();
        }
    }

}
