/*
 * Lets the user pick a clip of a saved video and turn it into a GIF. A video view plays the file
 * while two thumbnail strips follow its progress. The first strip spans the whole video and sets a
 * cut interval. The second spans only that interval for finer trimming, and each strip pushes its
 * interval to the other when a drag ends, after which playback is limited to the interval and
 * restarted from its start. The convert button sends the second strip's interval, rounded to whole
 * seconds, to the FFmpeg processor, and on success the GIF is registered and the screen closes.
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
import com.galsavan.superrecord.bean.SavedRecording;
import com.galsavan.superrecord.data.AudioRecordUtils;
import com.galsavan.superrecord.ffmpeg.FFmpegProcessor;
import com.galsavan.superrecord.media.IjkVideoView;
import com.galsavan.superrecord.util.EventBus;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.util.MediaStoreUtil;
import com.galsavan.superrecord.view.thumbnail.VideoThumbnailView;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.jayfeng.lesscode.core.ToastLess;

import java.io.File;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 视频转化成gif
 */
public class VideoToGifActivity extends BaseActivity implements View.OnClickListener, IjkVideoView.VideoStateListener{

    @BindView(R.id.video_play_view)
    IjkVideoView mVideoView;
    @BindView(R.id.close_image)
    ImageView closeBtn;
    @BindView(R.id.video_to_gif)
    TextView videoToGif;
    @BindView(R.id.video_thumbnail_view)
    VideoThumbnailView mVideoThumbnailView;
    @BindView(R.id.detail_thumbnail_view)
    VideoThumbnailView mDetailThumbnailView;

    private SavedRecording videoBean;

    /**
     * Passes the recording under the "model" key, which parseIntent reads back, so SavedRecording
     * has to travel as a Parcelable extra.
     */
    public static void start(Activity activity, SavedRecording model) {
        Intent intent = new Intent(activity, VideoToGifActivity.class);
        intent.putExtra("model", model);
        activity.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_gif;
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    /**
     * BaseActivity.onCreate calls this after the layout is set and the views are bound, so
     * setupPlayer can use every bound field.
     */
    @Override
    public void initialize() {
        parseIntent();
        setupPlayer();
    }

    /**
     * Forwards player progress to both strips so each can move its position marker; the null
     * checks cover calls that arrive after unbind has cleared the fields.
     */
    @Override
    public void onVideoProgress(long currentPosition, long duration, int percentage) {
        if (mVideoThumbnailView != null) {
            mVideoThumbnailView.onVideoProgressUpdate(currentPosition, duration, percentage);
        }
        if (mDetailThumbnailView != null) {
            mDetailThumbnailView.onVideoProgressUpdate(currentPosition, duration, percentage);
        }
    }

    @Override
    public void onVideoStopped() {
    }

    @Override
    public void onVideoPrepared() {
        // The duration is known only once the player is prepared, so both strips start here
        // covering the full range from 0 to the duration.
        long duration = mVideoView.getDuration();
        mVideoThumbnailView.setVideoInfo(videoBean.getFilePath(), 0, duration);
        mDetailThumbnailView.setVideoInfo(videoBean.getFilePath(), 0, duration);
    }

    @Override
    public void onVideoStart() {
        // Both strips resume from the player's current position, which may be a seek target rather
        // than 0.
        int seekPosition = mVideoView.getCurrentPosition();
        mVideoThumbnailView.onVideoStart(seekPosition);
        mDetailThumbnailView.onVideoStart(seekPosition);
    }

    @Override
    public void onVideoPause() {
        mVideoThumbnailView.onVideoPause();
        mDetailThumbnailView.onVideoPause();
    }

    @Override
    public void onVideoComplete() {
        mVideoThumbnailView.onVideoComplete();
        mDetailThumbnailView.onVideoComplete();
    }

    private void parseIntent(){
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        videoBean = intent.getParcelableExtra("model");
        if(videoBean == null){
            finish();
        }
    }

    private void setupPlayer(){
        if(!TextUtils.isEmpty(videoBean.getFilePath())) {
            // Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole
            // path is compared. For "clip.MP4" the extension becomes "mp4", which selects player
            // type 3, while other extensions keep the view's default type.
            String ext = videoBean.getFilePath().substring(videoBean.getFilePath().lastIndexOf(".") + 1);
            if (!TextUtils.isEmpty(ext)) {
                String extension = ext.toLowerCase();
                if (TextUtils.equals(extension, "mp4")
                        || TextUtils.equals(extension, "mkv")) {
                    mVideoView.setPlayerType(3);
                }
            }
        }
        mVideoView.setVideoPath(videoBean.getFilePath());
        mVideoView.setVideoStateListener(this);
        mVideoView.setShowPlayOption(true);
        videoToGif.setOnClickListener(this);
        closeBtn.setOnClickListener(this);

        mVideoThumbnailView.setOnVideoSeekListener(new VideoThumbnailView.OnVideoSeekListener() {
            @Override
            public void onSeekStart() {
                pausePlayback();
            }

            @Override
            public void onSeekStop() {
                long[] interval = mVideoThumbnailView.getCutInterval();
                // The detail strip is rebuilt over the new interval through the UI queue, while
                // the player is restricted to the interval, moved to its start and resumed at
                // once.
                mDetailThumbnailView.post(() -> updateDetailThumbnail(interval));
                mVideoView.setPlayInterval(interval[0], interval[1]);
                seekVideo((int) interval[0]);
                startPlayback();
            }

            @Override
            public void onSeekUpdate(int progress) {
                // Seeks only while the interval's start lies before its end, so a collapsed
                // selection does not move the player.
                if(mVideoThumbnailView.getCutInterval()[0] < mVideoThumbnailView.getCutInterval()[1]) {
                    seekVideo(progress);
                }
            }

            private void updateDetailThumbnail(long[] interval) {
                mDetailThumbnailView.reset();
                mDetailThumbnailView.setVideoInfo(videoBean.getFilePath(), interval[0], interval[1]);
            }
        });
        mDetailThumbnailView.setOnVideoSeekListener(new VideoThumbnailView.OnVideoSeekListener() {
            @Override
            public void onSeekStart() {
                pausePlayback();
            }

            @Override
            public void onSeekStop() {
                long[] interval = mDetailThumbnailView.getCutInterval();
                // Copies the refined interval back to the full strip so both strips and the player
                // use the same range.
                mVideoThumbnailView.setInterval(interval[0], interval[1]);
                mVideoView.setPlayInterval(interval[0], interval[1]);
                seekVideo((int) interval[0]);
                startPlayback();
            }

            @Override
            public void onSeekUpdate(int progress) {
                seekVideo(progress);
            }
        });
    }

    private void seekVideo(int progress) {
        mVideoView.seekTo(progress);
    }

    private boolean startPlayback() {
        mVideoView.start();
        return true;
    }

    private void pausePlayback() {
        IjkMediaPlayer.native_profileEnd();
        mVideoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes playback each time the screen returns to the foreground, paired with the pause
        // in onStop.
        startPlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        pausePlayback();
    }

    private void convertToGif(){
        long[] seekPosition = mDetailThumbnailView.getCutInterval();
        // Lengths above 10499 ms are refused, so a selection of up to 10.499 s, which rounds down
        // to 10 s, is still accepted.
        long seekTime = seekPosition[1]-seekPosition[0];
        if(seekTime > 10499){
            Toast.makeText(this, "请选择10秒以内的视频片段", Toast.LENGTH_SHORT).show();
            return;
        }
        showLoading("正在处理中");
        File dir = new File(FileUtils.getGifDir());
        if(!dir.exists()){
            dir.mkdirs();
        }
        String in = FileUtils.formatPath(videoBean.getFilePath());
        String out = FileUtils.getGifDir() +System.currentTimeMillis()+ ".gif";
        long[] seekPositions = mDetailThumbnailView.getCutInterval();
        // Start and length are rounded to whole seconds: an interval from 2300 to 7800 ms gives a
        // seek of 2 s and a length of 6 s, since 5.5 rounds up.
        long gifTime = Math.round((seekPositions[1] - seekPositions[0])/1000f);
        int gifSeek = Math.round(seekPositions[0]/1000f);
        FFmpegProcessor.getInstance().convertToGif(in, out, gifSeek, gifTime, new FFmpegExecuteResponseHandler() {
            @Override
            public void onSuccess(String message) {
                // Registers the new GIF with AudioRecordUtils and the media store, posts event 262
                // on the app's EventBus and closes the screen.
                ToastLess.$("转GIF动图成功，可前往相册查看！");
                AudioRecordUtils.createAudioRecord(out);
                MediaStoreUtil.insertImage(VideoToGifActivity.this,out,System.currentTimeMillis());
                EventBus.getInstance().post(262);
                dismissLoading();
                finish();
            }

            @Override
            public void onProgress(String message) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(String message) {
                // Only a toast is shown; the screen stays open with the same selection.
                ToastLess.$("处理失败！");
            }

            @Override
            public void onFinish() {
                // Hides the loading dialog once the command ends; a second dismissLoading after
                // onSuccess does nothing, because it first checks that the dialog is still
                // showing.
                dismissLoading();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.close_image:
                finish();
                break;
            case R.id.video_to_gif:
                convertToGif();
                break;
        }
    }
}
