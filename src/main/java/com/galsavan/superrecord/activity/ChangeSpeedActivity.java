/*
 * Plays a video, lets the user pick a speed on a tick seek bar, applies it, previews the result
 * and saves it. Applying first cuts the clip from 0 to duration into a new file in
 * FileUtils.editDir, then runs VideoEditor.changeSpeed on that copy, and the two stages' progress
 * is merged into one percentage. On success the player switches to the new file. Saving is allowed
 * only after at least one successful apply, and it hands the current videoPath to CopyFileTask.
 * The path and duration come from the intent built by start(); a missing file or a duration of -1
 * closes the activity.
 */
package com.galsavan.superrecord.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.base.BaseActivity;
import com.galsavan.superrecord.callback.MessageListener;
import com.galsavan.superrecord.ffmpeg.VideoEditor;
import com.galsavan.superrecord.media.IjkVideoView;
import com.galsavan.superrecord.task.CopyFileTask;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.util.TimeUtils;
import com.jayfeng.lesscode.core.ToastLess;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.io.File;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class ChangeSpeedActivity extends BaseActivity implements View.OnClickListener, IjkVideoView.VideoStateListener{

    @BindView(R.id.close_image)
    ImageView closeBtn;
    @BindView(R.id.video_save)
    TextView saveBtn;
    @BindView(R.id.save_btn)
    ImageView previewBtn;
    @BindView(R.id.video_play_view)
    IjkVideoView mVideoView;
    @BindView(R.id.speed_seek_bar)
    IndicatorSeekBar speedSeekBar;

    /**
     * The file shown and edited; after a successful apply it points to the sped-up output.
     */
    private String videoPath;
    private long duration;
    /**
     * Tick text without its last character, parsed as a float when applied. Its initial value
     * "1.0f" is accepted by Float.parseFloat as 1.0, so applying without touching the bar uses
     * speed 1.0.
     */
    private String speedValue;
    /**
     * Set only in onChangeSuccess, and it gates the save button.
     */
    private boolean speedChanged = false;

    /**
     * Shows the prefix followed by a percent value, for example "prefix 40%".
     */
    private void showProgress(int progress, String prefix) {
        updateLoadingTitle(String.format("%s %d%%", prefix, progress));
    }


    public static void start(final Activity activity, String videoPath, long duration, int requestCode) {
        Intent intent = new Intent(activity, ChangeSpeedActivity.class);
        intent.putExtra("path", videoPath);
        intent.putExtra("duration", duration);
        activity.startActivityForResult(intent, requestCode);
    }

    private void onChangeSuccess(String videoPath){
        ToastLess.$("变速成功！");

        mVideoView.stopPlayback();
        // Playback is stopped and the renderer set before the new path is given to the view.
        mVideoView.setRender(IjkVideoView.RENDER_TEXTURE_VIEW);

        dismissLoading();

        speedChanged = true;
        // videoPath and duration now describe the new file, so another apply starts from the
        // whole sped-up video.
        this.videoPath = videoPath;
        this.duration = TimeUtils.getDuration(videoPath);
        mVideoView.setVideoPath(this.videoPath);
        mVideoView.start();
    }

    /**
     * The message is ignored; videoPath and duration keep their previous values, so the user can
     * try again on the same file.
     */
    private void onChangeFailed(String errorMessage){
        ToastLess.$("变速失败！");
        dismissLoading();
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_change_speed;
    }

    @Override
    public void initialize() {
        Intent intent = getIntent();
        if(intent == null) {
            finish();
            return;
        }

        videoPath = intent.getStringExtra("path");

        // Closes the activity if the path is empty or the file does not exist.
        if(TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {

            finish();
            return;
        }

        // -1 is the default when the extra is missing, and it is treated as missing input.
        duration = intent.getLongExtra("duration",-1);
        if (duration == -1) {
            finish();
            return;
        }

        mVideoView.setVideoPath(videoPath);
        mVideoView.setVideoStateListener(this);

        speedValue = "1.0f";
        previewBtn.setOnClickListener(this);

        closeBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);

        initSpeedSeekBar();
    }



    private void initSpeedSeekBar() {
        speedSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onSeeking(SeekParams seekParams) {
                // 去掉刻度文字的最后一个字符，只保留速度数值
                speedValue = seekParams.tickText;
                // Removes the last character of the tick text; empty tick text would make
                // substring throw.
                speedValue = speedValue.substring(0, speedValue.length() - 1);
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });
    }

    @Override
    public void onVideoPrepared() {

    }

    @Override
    public void onVideoStart() {

    }

    @Override
    public void onVideoPause() {

    }

    @Override
    public void onVideoStopped() {

    }

    @Override
    public void onVideoComplete() {

    }

    @Override
    public void onVideoProgress(long currentPosition, long totalDuration, int percentage) {

    }

    private boolean startVideo() {
        mVideoView.start();
        return true;
    }

    private void pauseVideo() {
        IjkMediaPlayer.native_profileEnd();
        mVideoView.pause();
    }

    private  void applySpeed(){
        // Rejects a parsed speed of exactly -1.
        if (Float.parseFloat(speedValue) == -1){
            Toast.makeText(ChangeSpeedActivity.this,"暂未选择播放速度",Toast.LENGTH_SHORT).show();
            return;
        }

        // Rejects durations below 1000, which the message treats as one second.
        if (duration<1000){
            Toast.makeText(ChangeSpeedActivity.this,"不支持变速时长小于1s的视频",Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading("正在变速中 ");

        // 先截取整段视频，再对结果变速
        VideoEditor.cutVideo(ChangeSpeedActivity.this, mVideoView.getTrackInfo(), videoPath, FileUtils.editDir, System.currentTimeMillis() + ".mp4",0 , duration, new MessageListener() {
            @Override
            public void onError(String message) {
                onChangeFailed(message);
            }

            @Override
            public void onMessage(String resultPath) {
                // The second stage gets a "speed-" prefix and a new timestamp, so its output name
                // differs from the cut file's.
                String newResultPath = FileUtils.editDir + "speed-" + System.currentTimeMillis() + ".mp4";
                VideoEditor.changeSpeed(resultPath, newResultPath, Float.parseFloat(speedValue), true, new MessageListener() {
                    @Override
                    public void onError(String message) {
                        onChangeFailed(message);
                    }

                    @Override
                    public void onMessage(String resultPath) {
                        onChangeSuccess(resultPath);
                    }

                    @Override
                    public void onProgress(int progress, String resultPath) {
                        // Maps speed-stage progress into 20–100, then caps it at 99. For example,
                        // 50 becomes 50*4/5+20 = 60, and 100 becomes 100 and is shown as 99 until
                        // onMessage arrives.
                        progress = progress * 4 / 5 + 20;
                        if (progress >= 100) {
                            progress = 99;
                        }
                        showProgress(progress, "正在变速中 ");
                    }
                });
            }

            @Override
            public void onProgress(int progress, String resultPath) {
                // Maps cut-stage progress into 0–20; for example, 60 becomes 12.
                progress = progress / 5;
                showProgress(progress, "正在变速中 ");
            }
        });
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.close_image:
                finish();
                break;
            // The button bound as previewBtn applies the selected speed.
            case R.id.save_btn:
                applySpeed();
                break;
            case R.id.video_save:
                // Without a successful apply, videoPath is still the input file, so saving is
                // refused.
                if (!speedChanged) {
                    ToastLess.$("视频未进行变速编辑！");
                } else {
                    new CopyFileTask(ChangeSpeedActivity.this, videoPath).execute();
                }

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback follows visibility: it starts on resume and pauses in onStop.
        startVideo();
    }

    @Override
    protected void onStop() {
        super.onStop();
        pauseVideo();
    }
}
