/*
 * Lets the user pick a background track for a recorded video, hear it along with the video, set
 * both volumes, and export the mix under a new name. The video view drives the music through its
 * state callbacks: start seeks the track to match the video, progress pulls it back when it runs
 * past, and pause and complete stop it. The recording read from the intent supplies the path used
 * by the player, the preview strip and the export. musicPath stays empty until a track is chosen
 * through SelectMusicActivity, and it decides whether saving copies the original with
 * SaveVideoTask or mixes it with VideoEditor. Saving goes through the rename dialog, a check that
 * the name is unused, and then exportVideo.
 */
package com.galsavan.superrecord.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.base.BaseActivity;
import com.galsavan.superrecord.bean.DubbingAudioModel;
import com.galsavan.superrecord.bean.SavedRecording;
import com.galsavan.superrecord.callback.MessageListener;
import com.galsavan.superrecord.data.VideoRecordUtils;
import com.galsavan.superrecord.dialog.RenameDialog;
import com.galsavan.superrecord.ffmpeg.VideoEditor;
import com.galsavan.superrecord.media.IjkVideoView;
import com.galsavan.superrecord.task.SaveVideoTask;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.util.TimeUtils;
import com.galsavan.superrecord.view.VideoPreviewImageHelper;
import com.galsavan.superrecord.view.VideoPreviewImageView;
import com.jayfeng.lesscode.core.ToastLess;

import java.io.File;
import java.io.IOException;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Implements VideoStateListener so the IjkVideoView reports its prepare, start, pause, progress
 * and complete events here. The bound view fields are filled and cleared by
 * BackgroundMusicActivity_ViewBinding.
 */
public class BackgroundMusicActivity extends BaseActivity implements View.OnClickListener , IjkVideoView.VideoStateListener{

    @BindView(R.id.video_play_view)
    IjkVideoView mVideoView;
    @BindView(R.id.close_image)
    ImageView closeBtn;
    @BindView(R.id.video_save)
    TextView saveBtn;
    @BindView(R.id.current_time)
    TextView videoCurrentTime;// 当前视频时间
    @BindView(R.id.total_time)
    TextView videoTotalTime;// 视频总时长
    @BindView(R.id.video_preview)
    VideoPreviewImageView mVideoPreviewView;// 视频预览条

    @BindView(R.id.select_music)
    TextView selectMusicBtn;
    @BindView(R.id.origin_volume)
    TextView mFormerVolume;
    @BindView(R.id.music_volume)
    TextView mMusicVolume;
    @BindView(R.id.former_seek_bar)
    SeekBar mFormerSeekbar;
    @BindView(R.id.music_seek_bar)
    SeekBar mMusicSeekbar;
    @BindView(R.id.music_name)
    TextView mMusicName;
    @BindView(R.id.music_duration)
    TextView mMusicDuration;
    @BindView(R.id.music_replace)
    TextView mReplaceMusic;
    @BindView(R.id.music_delete)
    ImageView mDeleteMusic;
    @BindView(R.id.play_container)
    RelativeLayout mPlayContainer;
    @BindView(R.id.music_container)
    LinearLayout mMusicContainer;
    /**
     * Recording received in the "model" extra; its file path feeds playback, the preview strip and
     * the export, and its repeat count is passed on to whatever gets saved.
     */
    private SavedRecording model;

    /**
     * Created once in setupPlayer, reset at the start of every loadMusic call, and released in
     * onDestroy.
     */
    private MediaPlayer musicPlayer;       // 背景音乐播放器
    /**
     * Empty or null means no track is selected; it is set only after onActivityResult confirms the
     * file exists, and the delete button clears it.
     */
    private String musicPath;           // 背景音乐地址



    /**
     * Used by the preview strip's needSeekVideo request; the long position is cast to int here.
     */
    private void seekVideo(int time) {
        mVideoView.seekTo(time);
    }


    /**
     * This activity sets RESULT_OK itself only when a mixed export succeeds, so the caller's
     * requestCode result reflects that path.
     */
    public static void start(final Activity activity, SavedRecording savedModel, int requestCode) {
        Intent intent = new Intent(activity, BackgroundMusicActivity.class);
        intent.putExtra("model", savedModel);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return  R.layout.activity_back_music;
    }

    /**
     * The model must be read before setupPlayer, because setupPlayer reads the file path from it
     * straight away.
     */
    @Override
    public void initialize() {
        readIntentModel();
        setupPlayer();
    }



    /**
     * Completion listener body: the first natural end restarts the track from the beginning, and
     * turning looping on means later ends repeat without another completion callback.
     */
    private static void startLooping(MediaPlayer mp) {
        mp.start();
        mp.setLooping(true);
    }

    @Override
    public void onVideoPrepared() {

    }

    /**
     * Realigns the music to the video by taking the video position modulo the track length. For
     * example, video at 75000 with a 30000 track starts the music at 15000. The track length comes
     * from TimeUtils.getDuration on the file, not from the player.
     */
    @Override
    public void onVideoStart() {
        if (mVideoPreviewView != null) {
            mVideoPreviewView.onVideoStart(mVideoView.getCurrentPosition());
        }
        if (!TextUtils.isEmpty(musicPath)){
            int videoCurrentPositon = mVideoView.getCurrentPosition();
            long duration = TimeUtils.getDuration(musicPath);
            seekMusic(videoCurrentPositon,duration);
        }
    }

    /**
     * The divisor must be nonzero; seekMusic only calls this after checking totalDuration > 0.
     */
    private long modulo(long left,long right){// 取模运算，左边是被除数 右边是除数
        return  left%right;
    }

    /**
     * Keeps the preview strip and the music stopped at the same point as the video.
     */
    @Override
    public void onVideoPause() {
        int currentPos = mVideoView.getCurrentPosition();
        mVideoPreviewView.onVideoPause(currentPos);
        // 暂停音频播放
        pauseMusic();
    }

    @Override
    public void onVideoStopped() {

    }

    /**
     * Sets the time label to the full duration so it does not stay at the last progress tick, then
     * pauses the music.
     */
    @Override
    public void onVideoComplete() {
        if ( mVideoPreviewView != null) {
            mVideoPreviewView.onVideoComplete();
        }
        if (videoCurrentTime != null) {
            videoCurrentTime.setText(TimeUtils.formatTime(mVideoView.getDuration()));
        }
        pauseMusicOnComplete();
    }

    /**
     * Runs on every progress tick: it updates the label and the preview strip, then checks the
     * music position against the video length.
     */
    @Override
    public void onVideoProgress(long currentPosition, long totalDuration, int percentage) {
        if (videoCurrentTime != null) {
            videoCurrentTime.setText(TimeUtils.formatTime(currentPosition));
        }
        if (mVideoPreviewView != null) {
            mVideoPreviewView.onVideoProgressUpdate(currentPosition, totalDuration, percentage);
        }
        syncMusicPosition(currentPosition,totalDuration,percentage);
    }

    /**
     * Converts slider progress to a gain by dividing by 100, so 100 gives 1.0 and 50 gives 0.5.
     * exportVideo reads it at save time, so the mix uses the slider value, not the volume the live
     * player is using.
     */
    public float getFormerVolume(){
        int progress = mFormerSeekbar.getProgress();
        return (progress/100f);
    }

    /**
     * Same mapping for the track slider; multiplying by 1f forces float division.
     */
    public float getMusicVolume(){
        int progress = mMusicSeekbar.getProgress();
        return progress*1f/100f;
    }

    /**
     * 合成并保存视频
     */
    private void exportVideo(String videoName) {
        // Without a track, SaveVideoTask saves the original under the entered name. Otherwise the
        // video and track are mixed into saveDir/<name>.mp4 using the two slider volumes.
        if (TextUtils.isEmpty(musicPath)){// 如果没有选择音乐则直接保存原视频
            showLoading("正在合成中,请稍等  ");
            new SaveVideoTask(this, model.getFilePath(), videoName + ".mp4", model.getEffectiveRepeatCount()).execute();
            return;
        }
        showLoading("正在合成中,请稍等  ");
        String outputPath = FileUtils.getSaveDir() + videoName + ".mp4";
        // On error the listener only toasts and hides the loading dialog, so the user stays here
        // and can try again. On success it records the result, sets RESULT_OK and closes the
        // activity.
        VideoEditor.mixBackgroundMusic(model.getFilePath(), musicPath, outputPath,getFormerVolume(),getMusicVolume(), new MessageListener() {
            @Override
            public void onError(String message) {
                ToastLess.$( "合成失败");
                dismissLoading();
            }

            @Override
            public void onMessage(String resultPath) {
                ToastLess.$( "制作成功");
                VideoRecordUtils.createRecord(resultPath, false, model.getEffectiveRepeatCount());
                dismissLoading();
                setResult(RESULT_OK, new Intent());
                finish();
            }

            @Override
            public void onProgress(int percent, String resultPath) {
                updateLoadingTitle(String.format("正在合成中,请稍等 %d%%", percent));
            }
        });
    }


    /**
     * 保存视频时输入名字，回调的参数
     */
    private void saveWithName(String videoName) {
        // A name is rejected if a saved record already has that title or if <name>.mp4 already
        // exists in the save directory. exportVideo writes to that same path, so both checks must
        // pass first.
        SavedRecording currVideoModel = VideoRecordUtils.findByTitle( videoName);

        if(currVideoModel != null){
            ToastLess.$("重复文件名，请重命名！");
            return;
        }else if(new File(FileUtils.getSaveDir() , videoName + ".mp4").exists()){
            ToastLess.$("本地存在相同文件名，请重命名！");
            return;
        }
        exportVideo(videoName);
    }

    private void setupPlayer() {
        if(!TextUtils.isEmpty(model.getFilePath())){
            // Takes the text after the last dot. With no dot, lastIndexOf returns -1 and the whole
            // path is kept, which then matches neither extension.
            String endName = model.getFilePath().substring(model.getFilePath().lastIndexOf(".") + 1);
            if(!TextUtils.isEmpty(endName)){
                endName = endName.toLowerCase();
                // Player type 3 is chosen only for mp4 and mkv, compared in lower case; any other
                // extension keeps the view's default type.
                if(TextUtils.equals(endName , "mp4") || TextUtils.equals(endName ,"mkv")){
                    mVideoView.setPlayerType(3);
                }
            }
        }
        mVideoView.setVideoPath(model.getFilePath());
        mVideoView.setVideoStateListener(this);
        // Starts in the no-track layout; loadMusic switches between the two panels later.
        mPlayContainer.setVisibility(View.VISIBLE);
        mMusicContainer.setVisibility(View.GONE);
        selectMusicBtn.setOnClickListener(this);
        mReplaceMusic.setOnClickListener(this);
        mDeleteMusic.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        // 设置生成预览图的视频地址
        VideoPreviewImageHelper.get().setVideoPath(model.getFilePath());
        // Of this listener's callbacks, only the seek and pause requests do anything; the dubbing
        // callbacks are left empty.
        mVideoPreviewView.setVideoPreviewListener(new VideoPreviewImageView.OnVideoPreviewListener() {

            @Override
            public void onStopDubbing() {

            }

            @Override
            public void onSelectedCanceled() {

            }

            @Override
            public void needSeekVideo(long pos) {
                seekVideo((int) pos);
                videoCurrentTime.setText(TimeUtils.formatTime(pos));
                // Seeking back to position 0 also pauses the video.
                if (pos == 0)
                    pauseVideo();
            }

            @Override
            public void needPauseVideo() {
                pauseVideo();
            }

            @Override
            public void onSelectedDubbing(DubbingAudioModel dubbingAudioModel) {

            }
        });
        // Each change updates the percent label and sets the live video volume to progress / 100.
        mFormerSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mFormerVolume.setText(progress+"%");
                if (mVideoView!=null){
                    mVideoView.setVolume(progress/100f);// 设置视频文件的声音
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Each change updates the percent label and sets both music channels to progress / 100;
        // nothing happens to the player before it exists.
        mMusicSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mMusicVolume.setText(progress+"%");
                if (musicPlayer!=null){
                    musicPlayer.setVolume(progress/100f,progress/100f);// 设置背景音乐的声音
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        musicPlayer = new MediaPlayer();
        // On completion the track restarts and then loops.
        musicPlayer.setOnCompletionListener(mp -> startLooping(mp));
        /**
         * 初始化
         */
        videoCurrentTime.setText(TimeUtils.formatTime(0));
        // The total length is read from the preview helper that was given the video path above.
        videoTotalTime.setText(TimeUtils.formatTime(VideoPreviewImageHelper.get().getDuration()));
    }

    /**
     * 读取传过来的model
     */
    private void readIntentModel() {
        // A missing intent or model calls finish(); finish() only schedules the close, so the
        // method simply returns.
        Intent intent = getIntent();
        if(intent == null) {
            finish();
            return;
        }

        model = intent.getParcelableExtra("model");

        if(model == null) {
            finish();
        }
    }

    /**
     * Always returns true; it is called from onResume, so playback resumes whenever the activity
     * comes to the front.
     */
    private boolean startVideo() {
        mVideoView.start();
        return true;
    }

    /**
     * Ends IjkMediaPlayer's native profiling before pausing; it is called from onStop and from the
     * preview strip's requests.
     */
    private void pauseVideo() {
        IjkMediaPlayer.native_profileEnd();
        mVideoView.pause();
    }

    /**
     * Removes any dialog already shown under the "rename" tag and adds the transaction to the back
     * stack, so only one rename dialog is open at a time.
     */
    private void showRenameDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("rename");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        RenameDialog dialog = RenameDialog.newInstance(""); // 初始名字文本为空
        // Confirm sends the entered name to saveWithName; cancel only hides the loading dialog.
        dialog.setListener(new RenameDialog.OnRenameListener() {

            @Override
            public void onCancel() {
                dismissLoading();
            }

            @Override
            public void onConfirm(String videoName) {
                saveWithName( videoName);
            }
        });
        dialog.show(ft, "rename");
    }
    // 载入音乐
    public void loadMusic(String title ,String path){
        // reset() returns the player to its idle state so setDataSource can accept a new track
        // even if one was loaded before.
        if (musicPlayer!=null){
            musicPlayer.reset();
        }
        float volume = 1f;
        boolean isPlaying = true;
        // An empty path restores the no-track layout. Any other path resets both sliders and
        // labels to 100%, shows the name, and plays the track once it has prepared asynchronously.
        if(TextUtils.isEmpty(path)){
            mPlayContainer.setVisibility(View.VISIBLE);
            mMusicContainer.setVisibility(View.GONE);
            isPlaying = false;
        }else {
            mPlayContainer.setVisibility(View.GONE);
            mMusicContainer.setVisibility(View.VISIBLE);
            mFormerVolume.setText("100%");
            mMusicVolume.setText("100%");
            File musicFile = new File(path);
            // If no title comes back from the picker, the display name is derived from the file
            // name.
            mMusicName.setText(TextUtils.isEmpty(title)?FileUtils.getDisplayName(musicFile.getName()):title);
            mFormerSeekbar.setProgress(100);
            mMusicSeekbar.setProgress(100);
            try {
                musicPlayer.setDataSource(path);
                musicPlayer.setVolume(1f,1f);
                musicPlayer.prepareAsync();
                musicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        musicPlayer.start();
                        mMusicDuration.setText(TimeUtils.formatTime(musicPlayer.getDuration()));
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mVideoView!=null){
            // With a track loaded the video plays at half volume (0.5); without one it plays at
            // full volume (1.0).
            mVideoView.setVolume(isPlaying?volume/2:volume);
        }
    }

    // 同步音乐的播放
    public void syncMusicPosition(long currentPosition,long totalDuration,int percentage){
        //判断是否播放完

        if (musicPlayer!=null){
            // totalDuration here is the video length. If the music position passes it, the music
            // jumps to the current video position: with a 20000 video and music at 21000, the
            // music seeks to where the video is.
            long musicCurrentPosition = musicPlayer.getCurrentPosition();
            if (musicCurrentPosition>totalDuration){// 音乐位置超出时跳到视频当前位置
                musicPlayer.seekTo((int) currentPosition);
            }
        }

    }

    public void seekMusic(long currentPosition,long totalDuration){
        // totalDuration is the track length here; zero or a negative value skips both the seek and
        // the start.
        if (totalDuration>0){
            // For example, 75000 % 30000 = 15000, so a track 30 s long plays from 15 s while the
            // video is at 75 s.
            int musicNewCurrentPosition = (int) modulo(currentPosition,totalDuration);// 音乐重复播放
                musicPlayer.seekTo(musicNewCurrentPosition);
                musicPlayer.start();
        }

    }

    /**
     * 暂停音乐
     */
    public void pauseMusic(){
        musicPlayer.pause();
    }

    public void pauseMusicOnComplete(){
        musicPlayer.pause();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with request code 291, the one both picker buttons use, is handled.
        if (resultCode!=RESULT_OK){
            return;
        }
        if (requestCode==291){
            String path = data.getStringExtra("path");
            // The picked path is stored only if the file exists, so musicPath never points to a
            // file that was missing when it was chosen.
            if(FileUtils.isFileExists(path)){
                musicPath = path;
                loadMusic(data.getStringExtra("title"), musicPath);
            }else{
                ToastLess.$( "所选文件不存在！");
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()){
            case R.id.close_image:
                finish();
                break;
            case R.id.select_music:// 进入选择音乐界面
                intent = new Intent(this, SelectMusicActivity.class);
                // Same picker and request code as the replace button; onActivityResult handles
                // both the same way.
                startActivityForResult(intent,291);
                break;
            case R.id.music_replace:// 获取新的音乐地址，替换原视频的音乐
                intent = new Intent(this, SelectMusicActivity.class);
                startActivityForResult(intent,291);
                break;
            case R.id.music_delete:
                // 传入的背景音乐的路径为空
                musicPath = "";
                // Clearing musicPath first sends the next save down the plain-copy branch and
                // makes onVideoStart skip the music seek.
                loadMusic("","");
                break;
            case R.id.video_save:
                showRenameDialog();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the native resources of the music player; it must not be used after this.
        if (musicPlayer!=null){
            musicPlayer.release();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startVideo();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses the video whenever the activity is no longer visible; onResume starts it again.
        pauseVideo();
    }
}
