/*
 * Lets the user record voice-over segments while a video plays, then mixes them into a new mp4
 * that is returned to the caller. start passes the video path, and initialize checks it before
 * building the views, the player, the audio preview and the recorder. The dubbing button's tag
 * holds the state (0, 1 or 3) that handleDubbingState, the preview listener, the delete dialog and
 * the stop paths read and reset. Recordings finish through the recorder callback, which hands each
 * segment to the thumbnail preview view; refreshDubbingState then copies that view's list into the
 * audio preview and the exit flag. Saving passes the original-track volume and every kept segment
 * to VideoEditor.addDubbing.
 */
package com.galsavan.superrecord.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jayfeng.lesscode.core.ToastLess;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.galsavan.superrecord.R;
import com.galsavan.superrecord.base.BaseActivity;
import com.galsavan.superrecord.bean.DubbingAudioModel;
import com.galsavan.superrecord.callback.MessageListener;
import com.galsavan.superrecord.dialog.DeleteDubDialog;
import com.galsavan.superrecord.dialog.DeleteDubWarningDialog;
import com.galsavan.superrecord.ffmpeg.VideoEditor;
import com.galsavan.superrecord.media.IjkVideoView;
import com.galsavan.superrecord.media.recorder.DubbingRecorder;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.util.TimeUtils;
import com.galsavan.superrecord.view.AudioPreviewCenter;
import com.galsavan.superrecord.view.VideoPreviewImageHelper;
import com.galsavan.superrecord.view.VideoPreviewImageView;

import io.reactivex.functions.Consumer;

import java.io.File;

import me.xfans.lib.voicewaveview.VoiceWaveView;
import me.xfans.lib.voicewaveview.WaveMode;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class DubbingActivity extends BaseActivity implements View.OnClickListener, IjkVideoView.VideoStateListener {
    private IjkVideoView videoView;
    private ImageView startDubbingButton;
    private VideoPreviewImageView previewImageView;
    private boolean dubbingExists = false;
    private VoiceWaveView leftVoiceWave, rightVoiceWave;
    private String videoPath;
    private SeekBar originSeekBar, dubbingSeekBar;
    private TextView originVolumeText, dubbingVolumeText;
    private DubbingRecorder dubbingRecorder;
    private ImageView closeImage;
    private TextView saveVideoText;
    private TextView currentPositionText, durationText;
    private AudioPreviewCenter audioPreviewCenter;

    /**
     * The extra key "path" must match the key initialize reads, or the activity finishes at once.
     */
    public static void start(Activity activity, String videoPath, int requestCode) {
        Intent intent = new Intent(activity, DubbingActivity.class);
        intent.putExtra("path", videoPath);
        activity.startActivityForResult(intent, requestCode);
    }

    private void initViews() {
        closeImage = findViewById(R.id.close_image);
        saveVideoText = findViewById(R.id.video_save);
        closeImage.setOnClickListener(this);
        saveVideoText.setOnClickListener(this);
        leftVoiceWave = findViewById(R.id.voice_left);
        rightVoiceWave = findViewById(R.id.voice_right);
        videoView = findViewById(R.id.video_play_view);
        if (!TextUtils.isEmpty(videoPath)) {
            // The suffix is the text after the last dot, lower-cased below: "/clips/a.MP4" gives
            // "mp4". With no dot, lastIndexOf gives -1 and the whole path is kept, so it never
            // matches.
            String suffix = videoPath.substring(videoPath.lastIndexOf(".") + 1);
            if (!TextUtils.isEmpty(suffix)) {
                suffix = suffix.toLowerCase();
                if (TextUtils.equals(suffix, "mp4") || TextUtils.equals(suffix, "mkv")) {
                    // Only mp4 and mkv switch the player to type 3; it is set here, before
                    // initialize hands the view its path. Other files keep the view's default
                    // type.
                    videoView.setPlayerType(3);
                }
            }
        }

        // Both wave views get the same settings so the left and right sides match. They are shown
        // only by startRecording and hidden again by every path that ends a recording.
        leftVoiceWave.setDuration(200);
        leftVoiceWave.setLineWidth(6);
        leftVoiceWave.addHeader(2);
        leftVoiceWave.addHeader(4);
        leftVoiceWave.addHeader(14);
        leftVoiceWave.addBody(27);
        leftVoiceWave.addBody(17);
        leftVoiceWave.addBody(38);
        leftVoiceWave.addBody(91);
        leftVoiceWave.addBody(38);
        leftVoiceWave.addBody(24);
        leftVoiceWave.addBody(8);
        leftVoiceWave.addBody(60);
        leftVoiceWave.addBody(38);
        leftVoiceWave.addBody(14);
        leftVoiceWave.addBody(8);
        leftVoiceWave.addFooter(4);
        leftVoiceWave.addFooter(2);
        leftVoiceWave.setWaveMode(WaveMode.LEFT_RIGHT);

        rightVoiceWave.setDuration(200);
        rightVoiceWave.setLineWidth(6);
        rightVoiceWave.addHeader(2);
        rightVoiceWave.addHeader(4);
        rightVoiceWave.addHeader(14);
        rightVoiceWave.addBody(27);
        rightVoiceWave.addBody(17);
        rightVoiceWave.addBody(38);
        rightVoiceWave.addBody(91);
        rightVoiceWave.addBody(38);
        rightVoiceWave.addBody(24);
        rightVoiceWave.addBody(8);
        rightVoiceWave.addBody(60);
        rightVoiceWave.addBody(38);
        rightVoiceWave.addBody(14);
        rightVoiceWave.addBody(8);
        rightVoiceWave.addFooter(4);
        rightVoiceWave.addFooter(2);
        rightVoiceWave.setWaveMode(WaveMode.LEFT_RIGHT);

        videoView.setVideoStateListener(this);
        videoView.setShowPlayBtn(true);

        startDubbingButton = findViewById(R.id.btn_start_dubbing);
        // The tag starts at 0 (idle) and is read back with an int cast, so it must always hold an
        // Integer.
        startDubbingButton.setTag(0);
        startDubbingButton.setImageResource(R.mipmap.ic_micro_recording);

        startDubbingButton.setOnClickListener(this);
        previewImageView = findViewById(R.id.video_preview);

        // The helper gets the path first because the duration label below is read from it.
        VideoPreviewImageHelper.get().setVideoPath(videoPath);

        previewImageView.setVideoPreviewListener(new VideoPreviewImageView.OnVideoPreviewListener() {
            @Override
            public void needPauseVideo() {
                pausePlayback();
            }

            @Override
            public void needSeekVideo(long startPosition) {
                // Seeks, then updates the position label at once instead of waiting for the next
                // progress callback. A seek to exactly 0 also pauses playback.
                seekVideo((int) startPosition);
                currentPositionText.setText(TimeUtils.formatTime(startPosition));
                if (startPosition == 0) {
                    pausePlayback();
                }
            }

            @Override
            public void onSelectedCanceled() {
                // Already idle, so there is nothing to reset. Otherwise the waves and button
                // return to the idle look.
                if ((int) startDubbingButton.getTag() == 0)
                    return;
                leftVoiceWave.setVisibility(View.GONE);
                rightVoiceWave.setVisibility(View.GONE);
                leftVoiceWave.stop();
                rightVoiceWave.stop();
                startDubbingButton.setImageResource(R.mipmap.ic_micro_recording);
                startDubbingButton.setTag(0);
            }

            @Override
            public void onSelectedDubbing(DubbingAudioModel dubbingAudioModel) {
                // A segment already selected (tag 3) is left alone; otherwise the button switches
                // to delete mode.
                if ((int) startDubbingButton.getTag() == 3)
                    return;
                leftVoiceWave.setVisibility(View.GONE);
                rightVoiceWave.setVisibility(View.GONE);
                leftVoiceWave.stop();
                rightVoiceWave.stop();
                startDubbingButton.setImageResource(R.mipmap.ic_micro_delete);
                startDubbingButton.setTag(3);
            }

            @Override
            public void onStopDubbing() {
                // The preview view can end a recording itself, and it uses the same path as the
                // stop button.
                stopRecording();
            }
        });

        currentPositionText = findViewById(R.id.current_position);
        durationText = findViewById(R.id.video_duration);
        currentPositionText.setText(TimeUtils.formatTime(0));
        durationText.setText(TimeUtils.formatTime(VideoPreviewImageHelper.get().getDuration()));

        originVolumeText = findViewById(R.id.origin_volume);
        dubbingVolumeText = findViewById(R.id.dubbing_volume);
        dubbingSeekBar = findViewById(R.id.dubbing_seekbar);
        dubbingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The value is applied only to the segment selected in the preview; with none
                // selected, only the label changes. Progress 50 sets volume 0.5f.
                dubbingVolumeText.setText(progress + "%");
                DubbingAudioModel dubbingAudioModel = previewImageView.getCurrentDubbing();
                if (dubbingAudioModel != null) {
                    dubbingAudioModel.setVolume(progress * 1.0f / 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        originSeekBar = findViewById(R.id.origin_seekbar);
        originSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes the live playback volume; the same progress is read again as the
                // original-track volume when saving, so 80 becomes 0.8f.
                originVolumeText.setText(progress + "%");
                videoView.setVolume(progress / 100.f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void showExitDialog() {
        final DeleteDubWarningDialog dialog = new DeleteDubWarningDialog(this);
        dialog.setTitleText("提示");
        dialog.setContentText("当前文件尚未保存，是否退出？");
        dialog.setRightButton("退出", view -> {
            dialog.dismiss();
            finish();
        });
        dialog.setLeftButton("取消", view -> dialog.dismiss());
        dialog.show();
    }

    private void showDeleteDialog() {
        final DeleteDubDialog dialog = new DeleteDubDialog(this);
        dialog.setTitleText("提示");
        dialog.setContentText("确定需要删除该段录音文件？");
        dialog.setRightButton("删除", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the button and waves to idle first, then takes the selected segment out
                // of the preview view and deletes its wav file.
                startDubbingButton.setImageResource(R.mipmap.ic_micro_recording);
                leftVoiceWave.setVisibility(View.GONE);
                rightVoiceWave.setVisibility(View.GONE);
                leftVoiceWave.stop();
                rightVoiceWave.stop();
                startDubbingButton.setTag(0);
                DubbingAudioModel dubbingAudioModel = previewImageView.deleteCurrentDubbing();
                if (dubbingAudioModel != null && !TextUtils.isEmpty(dubbingAudioModel.getPath())) {
                    File dubbing = new File(dubbingAudioModel.getPath());
                    if (dubbing.exists()) {
                        dubbing.delete();
                    }
                    // Runs only when a segment with a path was removed, so the audio preview and
                    // the exit flag pick up the shorter list.
                    refreshDubbingState();
                }
                dialog.dismiss();
            }
        });
        dialog.setLeftButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private boolean startPlayback() {
        long duration = videoView.getDuration();
        // Near the end, within 20 of the duration, playback restarts from 0: duration 10000 and
        // position 9990 seeks to 0 and scrolls the thumbnails back. A duration of 0 skips this.
        // The result is always true and no caller uses it.
        if (duration > 0 && Math.abs(duration - videoView.getCurrentPosition()) < 20) {
            videoView.seekTo(0);
            previewImageView.scrollThumbnail2StartPos();
        }
        videoView.start();
        return true;
    }

    private void pausePlayback() {
        // Calls the player's native profileEnd before each pause; every pause in this activity
        // goes through here.
        IjkMediaPlayer.native_profileEnd();
        videoView.pause();
    }

    private boolean isVideoPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    private void seekVideo(int startPosition) {
        videoView.seekTo(startPosition);
    }

    // Button tag: 0 idle, 1 recording, 3 a recorded dubbing is selected
    private void handleDubbingState(int flag) {
        switch (flag) {
            case 0:
                // Taps are ignored while the user is dragging the thumbnails.
                if (previewImageView.isTouchingThumbnails()) {
                    return;
                }
                new RxPermissions(this)
                        .request(new String[]{Manifest.permission.RECORD_AUDIO})
                        .subscribe(new Consumer() {
                            @Override
                            public void accept(Object result) throws Exception {
                                Boolean granted = (Boolean) result;
                                if (!granted) {
                                    TimeUtils.showToast(DubbingActivity.this, "您已禁止录音权限，无法为您录音！");
                                } else {
                                    // needPause is true when video was already playing; otherwise
                                    // playback is started first. Either way the flag goes to
                                    // previewImageView.startDubbing through startRecording.
                                    boolean needPause = false;
                                    if (isVideoPlaying()) {
                                        needPause = true;
                                    } else {
                                        startPlayback();
                                    }
                                    startRecording(needPause);
                                }
                            }
                        });
                break;
            case 1:
                // Tag 1 means recording, so a second tap stops it. Tag 3 asks to delete the
                // selected segment; tag 2 is never set.
                stopRecording();
                break;
            case 3:
                showDeleteDialog();
                break;
        }
    }

    private void stopRecording() {
        // The guard makes the extra calls from pause, completion and the preview listener return
        // early once no recording is running.
        if (!dubbingRecorder.isRecording()) {
            return;
        }
        startDubbingButton.setImageResource(R.mipmap.ic_micro_recording);
        leftVoiceWave.setVisibility(View.GONE);
        rightVoiceWave.setVisibility(View.GONE);
        leftVoiceWave.stop();
        rightVoiceWave.stop();
        startDubbingButton.setTag(0);
        audioPreviewCenter.stopRecording();
        // The UI and volume reset comes before the recorder stops. The segment is not added here;
        // it comes back through onRecordingResult.
        videoView.setVolume(1);
        pausePlayback();
        dubbingRecorder.stop();
    }

    private void startRecording(boolean needPause) {
        // Both values are read before recording begins so the segment is tied to where it started.
        // Position 4200 saves to cacheDir + "dubbing-4200.wav".
        float startPercent = previewImageView.getCurrentLocation();
        long startPosition = videoView.getCurrentPosition();
        String savePath = FileUtils.cacheDir + "dubbing-" + startPosition + ".wav";
        if (dubbingRecorder.start(savePath)) {
            // Thumbnail scrolling is locked and the video muted while the microphone records, so
            // the source audio is not heard during recording.
            previewImageView.enableThumbnailScroll(false);
            TimeUtils.showToast(this, "开始录音");
            leftVoiceWave.setVisibility(View.VISIBLE);
            rightVoiceWave.setVisibility(View.VISIBLE);
            leftVoiceWave.start();
            rightVoiceWave.start();
            startDubbingButton.setImageResource(R.mipmap.ic_micro_stop);
            startDubbingButton.setTag(1);
            audioPreviewCenter.startRecording();
            videoView.setVolume(0);
            previewImageView.startDubbing(needPause, startPercent, startPosition);
        } else {
            // On failure the tag stays 0, but playback started by handleDubbingState keeps
            // running.
            TimeUtils.showToast(this, "录音失败");
        }
    }

    @Override
    public void onVideoProgress(long current, long duration, int percent) {
        // Each progress tick updates the label and drives both the thumbnail strip and the audio
        // preview.
        currentPositionText.setText(TimeUtils.formatTime(current));
        previewImageView.onVideoProgressUpdate(current, duration, percent);
        audioPreviewCenter.onVideoProgressUpdate(current, duration, percent);
    }

    @Override
    public void onVideoPrepared() {

    }

    @Override
    public void onVideoError() {

    }

    @Override
    public void onVideoStart() {
        // The start position is passed so the preview view can line up its playback cursor.
        previewImageView.onVideoStart(videoView.getCurrentPosition());
        audioPreviewCenter.onVideoStart();
    }

    @Override
    public void onVideoPause() {
        // The position is read before stopRecording, because that method pauses playback again.
        long currentPosition = videoView.getCurrentPosition();
        stopRecording();
        previewImageView.onVideoPause(currentPosition);
        audioPreviewCenter.onVideoPause();
    }

    @Override
    public void onVideoComplete() {
        // Reaching the end ends any recording, like a pause does.
        stopRecording();
        previewImageView.onVideoComplete();
        audioPreviewCenter.onVideoComplete();
        // The label is set to the full duration, since the last progress tick may fall short of
        // it.
        currentPositionText.setText(TimeUtils.formatTime(videoView.getDuration()));
    }

    private void refreshDubbingState() {
        // dubbingExists decides whether back press asks before leaving; the close button checks
        // the preview view directly instead.
        dubbingExists = previewImageView.hasDubbing();
        audioPreviewCenter.setDubbings(previewImageView.getDubbings());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback stops when the activity is no longer visible; this runs through pausePlayback,
        // so onVideoPause can also end a recording.
        pausePlayback();
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_dubbing;
    }

    @Override
    public void initialize() {
        Intent intent = getIntent();
        // Without an intent or an existing file at the path, the activity closes before any view
        // or recorder is made.
        if (intent == null) {
            finish();
            return;
        }
        videoPath = intent.getStringExtra("path");
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            finish();
            return;
        }
        // initViews must run first: it assigns videoView and sets the player type before the path
        // is given. The recorder callback is set before any recording can start.
        initViews();
        videoView.setVideoPath(videoPath);
        audioPreviewCenter = new AudioPreviewCenter(videoView);
        dubbingRecorder = new DubbingRecorder();
        dubbingRecorder.setRecordCallback((throwable, recordResult) -> onRecordingResult(throwable, recordResult));
    }

    private void onRecordingResult(Throwable throwable, DubbingRecorder.RecordCallback.RecordResult result) {
        // A non-null throwable means failure; otherwise the result carries the segment's duration
        // and path.
        if (throwable != null) {
            onRecordingFailed(throwable);
        } else {
            onRecordingSuccess(result);
        }
    }

    private void onRecordingSuccess(DubbingRecorder.RecordCallback.RecordResult result) {
        // The recorded segment is kept with the duration and wav path reported by the
        // recorder.
        previewImageView.stopDubbingIfNeed(true, result.getDuration(), result.getPath());
        refreshDubbingState();
    }

    private void onRecordingFailed(Throwable throwable) {
        TimeUtils.showToast(this, "无法为您录音，请重试");
        // false tells the preview view to drop the pending segment. The UI reset below matches
        // stopRecording, but recorder.stop is not called here.
        previewImageView.stopDubbingIfNeed(false, 0, null);
        refreshDubbingState();
        leftVoiceWave.setVisibility(View.GONE);
        rightVoiceWave.setVisibility(View.GONE);
        leftVoiceWave.stop();
        rightVoiceWave.stop();
        startDubbingButton.setImageResource(R.mipmap.ic_micro_recording);
        startDubbingButton.setTag(0);
        audioPreviewCenter.stopRecording();
        videoView.setVolume(1);
        pausePlayback();
    }

    @Override
    public void onBackPressed() {
        // Back is blocked while recording; after that, any kept segment brings up the exit dialog
        // instead of leaving.
        if (dubbingRecorder.isRecording()) {
            TimeUtils.showToast(this, "正在配音，请先停止录音！");
        } else {
            if (dubbingExists) {
                showExitDialog();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play: {
                // Any non-idle state clears the highlighted segment and resets the button before
                // playback starts.
                if ((int) startDubbingButton.getTag() != 0) {
                    previewImageView.cancelHighLightDubbing();
                    startDubbingButton.setImageResource(R.mipmap.ic_micro_recording);
                    startDubbingButton.setTag(0);
                }
                startPlayback();
            }
            break;
            case R.id.btn_start_dubbing: {
                handleDubbingState((int) startDubbingButton.getTag());
            }
            break;
            case R.id.close_image: {
                if (dubbingRecorder.isRecording()) {
                    ToastLess.$("正在配音，请先停止录音！");
                    return;
                }
                if (previewImageView.hasDubbing()) {
                    showExitDialog();
                } else {
                    finish();
                }
            }
            break;
            case R.id.video_save: {
                if (dubbingRecorder.isRecording()) {
                    ToastLess.$("正在配音，请先停止录音！");
                    return;
                }
                // Saving needs no recording running and at least one segment; each failed check
                // shows a toast and returns.
                if (previewImageView.getDubbings() == null || previewImageView.getDubbings().isEmpty()) {
                    ToastLess.$("请您先为视频配音！");
                    return;
                }
                showLoading("正在生成配音视频  ");
                // The file name uses the current time in milliseconds, so each save gets its own
                // output file.
                String outPath = FileUtils.getOutputDir() + "dub-" + System.currentTimeMillis() + ".mp4";
                VideoEditor.addDubbing(videoPath, outPath, originSeekBar.getProgress() * 1f / 100,
                        previewImageView.getDubbings(), new MessageListener() {
                            @Override
                            public void onProgress(int progress, String data) {

                            }

                            @Override
                            public void onMessage(String message) {
                                // The message is used as the output video path and returned under
                                // "path" with RESULT_OK before the activity closes.
                                ToastLess.$("视频配音成功！");
                                dismissLoading();
                                Intent result = new Intent();
                                result.putExtra("path", message);
                                setResult(Activity.RESULT_OK, result);
                                finish();
                            }

                            @Override
                            public void onError(String message) {
                                // On error the loading view is hidden and the activity stays open,
                                // so the kept segments are still there.
                                TimeUtils.showToast(DubbingActivity.this, "生成视频配音失败！");
                                dismissLoading();
                            }
                        });
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // Both checks cover the case where initialize finished early, before the view and the
        // audio preview were created.
        if (videoView != null) {
            videoView.release(true);
        }
        if (audioPreviewCenter != null) {
            audioPreviewCenter.release();
        }
        super.onDestroy();
    }

}
