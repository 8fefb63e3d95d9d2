/*
 * Plays a recorded video with a thumbnail scrubber under it and a horizontal row of six edit
 * functions, and opens the edit screen that each function maps to. Each edit screen hands back a
 * new file path through onActivityResult, which swaps that file into the player through loadVideo
 * and marks the video as edited. Saving needs a logged-in user and at least one edit. It checks
 * the chosen name against stored records and the save directory, then copies the file on a
 * background task. That task creates a record, posts event 263 and closes the screen. Player
 * callbacks keep the time labels and the preview strip in step with playback.
 */
package com.galsavan.superrecord.activity;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.adapter.ClickableRecyclerAdapter;
import com.galsavan.superrecord.adapter.FunctionAdapter;
import com.galsavan.superrecord.base.BaseActivity;
import com.galsavan.superrecord.bean.DubbingAudioModel;
import com.galsavan.superrecord.bean.FunctionModel;
import com.galsavan.superrecord.bean.SavedRecording;
import com.galsavan.superrecord.data.UserPrefs;
import com.galsavan.superrecord.data.VideoRecordUtils;
import com.galsavan.superrecord.dialog.DeleteDubWarningDialog;
import com.galsavan.superrecord.dialog.PermissionDialog;
import com.galsavan.superrecord.dialog.RenameDialog;
import com.galsavan.superrecord.media.IjkVideoView;
import com.galsavan.superrecord.util.EventBus;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.util.PermissionUtils;
import com.galsavan.superrecord.util.TimeUtils;
import com.galsavan.superrecord.view.VideoPreviewImageHelper;
import com.galsavan.superrecord.view.VideoPreviewImageView;
import com.jayfeng.lesscode.core.ToastLess;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Implements the player's state listener so that each playback callback can pass the current
 * position on to the preview strip and the time labels.
 */
public class EditPreViewVideoActivity extends BaseActivity implements IjkVideoView.VideoStateListener {

    @BindView(R.id.video_play_view)
    IjkVideoView mVideoView;

    @BindView(R.id.current_time)
    TextView currentTime;
    @BindView(R.id.long_time)
    TextView totalTime;
    @BindView(R.id.video_preview)
    VideoPreviewImageView videoPreviewView;

    @BindView(R.id.function_recycle)
    RecyclerView functionRecycle;

    @BindView(R.id.close_image)
    ImageView closeBtn;
    @BindView(R.id.save_btn)
    TextView saveBtn;

    /**
     * 视频操作完成，需要保存到本地
     */
    private boolean videoEdited = false;
    /**
     * 处理后的视频地址
     */
    private String videoPath;
    /**
     * 录音权限
     */
    private RxPermissions permissionHelper;
    /**
     * 视频信息
     */
    private SavedRecording videoModel;

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_preview;
    }

    /**
     * The order matters: readIntentExtras must fill videoPath and videoModel before setupPlayer
     * reads videoPath to choose the player type and feed the preview helper, and before the path
     * is handed to the player and started.
     */
    @Override
    public void initialize() {
        permissionHelper = new RxPermissions(this);

        readIntentExtras();
        setupPlayer();

        mVideoView.setVideoPath(videoPath);
        playOrRestart();

        functionRecycle.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The adapter shows one list from buildFunctionList, and the click handler builds a fresh
        // list from the same method, so positions line up only while that method keeps a fixed
        // order.
        FunctionAdapter functionAdapter = new FunctionAdapter(this, buildFunctionList());
        functionRecycle.setAdapter(functionAdapter);
        bindFunctionClicks(functionAdapter);
    }

    private void seekVideo(int position) {
        mVideoView.seekTo(position);
    }

    //---------------------------------------------功能列表点击 开始----------------------------------
    private void bindFunctionClicks(FunctionAdapter functionAdapter) {
        functionAdapter.setItemClickListener(new ClickableRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View itemView) {
                // The adapter position indexes the rebuilt list; for example, position 3 yields
                // the 配音 entry, which handleFunction turns into the dubbing screen.
                int position = functionRecycle.getChildAdapterPosition(itemView);
                FunctionModel model = buildFunctionList().get(position);
                handleFunction(model);
            }

            @Override
            public void onItemLongClick(View itemView) {

            }
        });
    }

    /**
     * Maps the display name to an index from 0 to 5 and then to a screen. A name that matches none
     * of the six cases leaves the index at -1, so nothing happens.
     */
    private void handleFunction(FunctionModel model) {
        int index = -1;
        switch (model.getFunctionName()) {
            case "剪辑":
                index = 0;
                break;
            case "变速":
                index = 1;
                break;
            case "倒放":
                index = 2;
                break;
            case "配音":
                index = 3;
                break;
            case "音乐":
                index = 4;
                break;
            case "转GIF":
                index = 5;
                break;
        }

        switch (index) {
            // Cut, speed change and reverse all get the current videoPath (the original or the
            // latest edit) plus the duration stored in videoModel. Their request codes must match
            // the cases in onActivityResult.
            case 0:
                // 剪辑
                CutVideoActivity.start(this, videoPath, videoModel.getDuration(), 2338);
                break;
            case 1:
                // 变速
                ChangeSpeedActivity.start(this, videoPath, videoModel.getDuration(), 2339);
                break;
            case 2:
                // 倒放
                BackRunActivity.start(this, videoPath, videoModel.getDuration(), 2337);
                break;
            case 3:
                // 配音
                if (PermissionUtils.lacksPermission(this, Manifest.permission.RECORD_AUDIO)) {
                    showPermissionDialog(1);
                } else {
                    DubbingActivity.start(this, videoPath, 2341);
                }
                break;
            case 4:
                // 音乐
                if (PermissionUtils.lacksPermission(this, Manifest.permission.RECORD_AUDIO)) {
                    showPermissionDialog(2);
                } else {
                    BackgroundMusicActivity.start(this, videoModel, 2340);
                }
                break;
            case 5:
                // 转GIF
                VideoToGifActivity.start(this, videoModel);
                break;
        }
    }
    //---------------------------------------------功能列表点击 结束----------------------------------

    private void showPermissionDialog(final int type) {
        // Only the voice and close listeners are wired. The voice click asks for the permission,
        // and the close click dismisses the dialog and shows a toast.
        final PermissionDialog permissionDialog = new PermissionDialog(this);
        permissionDialog.setTitleText("超级录屏大师需要的权限");
        permissionDialog.setContentText("录屏需要的录音权限（麦克风权限）");
        permissionDialog.setCameraHidden(true);
        permissionDialog.setRecordHidden(true);
        permissionDialog.setStrongHidden(true);

        permissionDialog.setVoiceClickListener(view -> requestRecordPermission(permissionDialog, type, view));
        permissionDialog.setCloseClickListener(view -> onPermissionDeniedCancel(permissionDialog, view));

        permissionDialog.show();
    }

    private static void dismissDialog(final DeleteDubWarningDialog deleteDubWarningDialog, View view) {
        deleteDubWarningDialog.dismiss();
    }

    //    请求录音权限
    private void requestRecordPermission(final PermissionDialog permissionDialog, final int type, View view) {
        // RxPermissions shows the system prompt if it is needed and emits one boolean. On true the
        // dialog closes, and type 1 opens dubbing while any other type opens music. On false the
        // dialog stays open and only a toast is shown.
        permissionHelper
                .request(Manifest.permission.RECORD_AUDIO)
                .subscribe(granted -> {
                    if (granted) {
                        permissionDialog.dismiss();

                        if (type == 1) {
                            // 配音
                            DubbingActivity.start(EditPreViewVideoActivity.this, videoPath, 2341);
                        } else {
                            // 添加音乐
                            BackgroundMusicActivity.start(EditPreViewVideoActivity.this, videoModel, 2340);
                        }
                    } else {
                        ToastLess.$("麦克风权限已禁止，录音功能无法正常运作");
                    }
                });
    }

    /**
     * 录音权限被拒绝或取消
     */
    private static void onPermissionDeniedCancel(final PermissionDialog permissionDialog, View view) {
        permissionDialog.dismiss();
        ToastLess.$("麦克风权限已禁止，录音功能无法正常运作");
    }

    //    确认要退出
    private void confirmExit(DeleteDubWarningDialog deleteDubWarningDialog, View view) {
        deleteDubWarningDialog.dismiss();
        finish();
    }

    //    加载编辑后的视频到播放器
    private void loadVideo(String outPath) {
        // mVideoView becomes null once the bindings are cleared, so a delayed reload that arrives
        // after that point does nothing.
        if (null == mVideoView) {
            return;
        }

        // Setting the flag unlocks saving. Because videoPath now points at the edit output, the
        // next edit or the save works on that file, so edits chain on top of each other.
        videoEdited = true;
        videoPath = outPath;

        // The preview helper is switched to the new file first, so the total time label shows the
        // duration of the edited video.
        VideoPreviewImageHelper.get().setVideoPath(videoPath);
        totalTime.setText(TimeUtils.formatTime(VideoPreviewImageHelper.get().getDuration()));

        // Playback of the old file is stopped before the render and path change, and only then is
        // the new file started.
        mVideoView.stopPlayback();
        mVideoView.setRender(IjkVideoView.RENDER_TEXTURE_VIEW);
        mVideoView.setVideoPath(videoPath);
        mVideoView.start();
    }

    /**
     * Performs two name checks, first against stored record titles and then against <name>.mp4 in
     * the save directory. For example, the name clip is refused if clip.mp4 already exists. On a
     * clash a toast asks for a new name and nothing is saved.
     */
    private void saveVideo(String fileName) {

        // 判断已有记录中是不是存在这个文件名，如果存在，则不能保存，需要重命名
        SavedRecording record = VideoRecordUtils.findByTitle(fileName);
        if (null != record) {
            // 需要重命名
            ToastLess.$("文件名重复，请重命名！");
            return;
        }

        // 判断本地视频列表中，有没有存在这个文件名，有，则不能保存，需要重命名
        File file = new File(FileUtils.getSaveDir(), fileName + ".mp4");
        if (file.exists()) {
            ToastLess.$("本地已存在该文件名，请重命名！");
            return;
        }

        // 暂停播放
        pausePlayback();

        // The result is set here, before the background copy runs, so it is RESULT_OK whatever the
        // copy later returns.
        setResult(RESULT_OK);

        showLoading("正在保存视频...");
        // The repeat count from videoModel is passed along and stored as the record type if the
        // copy succeeds.
        new SaveVideoTask(this, videoPath, fileName + ".mp4", videoModel.getEffectiveRepeatCount()).execute();
    }

    private void reloadVideo(String videoPath) {
        loadVideo(videoPath);
    }

    //    从activity的intent中读取数据
    private void readIntentExtras() {
        // Without an intent, both videoPath and videoModel stay null.
        Intent intent = getIntent();
        if (null == intent) {
            return;
        }
        videoPath = intent.getStringExtra("path");
        videoModel = intent.getParcelableExtra("model");
    }

    /**
     * The extension is the text after the last dot, lowercased; for example, /a/b.MP4 gives mp4,
     * so the player type becomes 3. A path with no dot gives an index of -1, so the whole path is
     * taken as the extension and matches neither format.
     */
    private void setupPlayer() {
        if (!TextUtils.isEmpty(videoPath)) {
            int lastDotPos = videoPath.lastIndexOf(".");
            String ext = videoPath.substring(lastDotPos + 1);
            if (!TextUtils.isEmpty(ext)) {
                ext = ext.toLowerCase();
                if (TextUtils.equals(ext, "mp4") || TextUtils.equals(ext, "mkv")) {
                    mVideoView.setPlayerType(3);
                }
            }
        }

        mVideoView.setVideoStateListener(this);
        mVideoView.setShowPlayBtn(true);

        VideoPreviewImageHelper.get().setVideoPath(videoPath);
//        传入视频预览View
        videoPreviewView.setVideoPreviewListener(new VideoPreviewImageView.OnVideoPreviewListener() {
            @Override
            public void needPauseVideo() {
//                画面截屏视图需要暂停时，editor也暂停
                pausePlayback();
            }

            @Override
            public void onSelectedCanceled() {
            }

            @Override
            public void onStopDubbing() {

            }

            // The scrubber drives seeking here. The time is cut down to an int, and a seek to 0
            // also pauses playback.
            @Override
            public void needSeekVideo(long filmTime) {
                seekVideo((int) filmTime);
                currentTime.setText(TimeUtils.formatTime(filmTime));
                if (filmTime == 0) {//seek到0时，暂停播放
                    pausePlayback();
                }
            }

            @Override
            public void onSelectedDubbing(DubbingAudioModel audio) {

            }
        });
        // Both labels start from zero and from the duration that the preview helper reports for
        // the starting path.
        currentTime.setText(TimeUtils.formatTime(0));
        totalTime.setText(TimeUtils.formatTime(VideoPreviewImageHelper.get().getDuration()));
    }


    /**
     * This list fixes both the row shown on screen and the positions the click handler resolves.
     * Each name must match a case label in handleFunction exactly.
     */
    private List<FunctionModel> buildFunctionList() {
        List<FunctionModel> modelList = new ArrayList<>();

        FunctionModel model = new FunctionModel();
        model.setDrawableRes(R.mipmap.ic_function_clip);
        model.setFunctionName("剪辑");
        modelList.add(model);

        modelList.add(new FunctionModel(R.mipmap.ic_function_speed, "变速"));
        modelList.add(new FunctionModel(R.mipmap.ic_function_backrun, "倒放"));
        modelList.add(new FunctionModel(R.mipmap.ic_function_dub, "配音"));
        modelList.add(new FunctionModel(R.mipmap.ic_function_music, "音乐"));
        modelList.add(new FunctionModel(R.mipmap.ic_function_gif, "转GIF"));
        return modelList;
    }

    @Override
    public void onVideoPrepared() {
    }

    /**
     * Passes the position at the moment playback starts, so the preview strip can move from there.
     */
    @Override
    public void onVideoStart() {
        if (null != videoPreviewView) {
            videoPreviewView.onVideoStart(mVideoView.getCurrentPosition());
        }
    }

    @Override
    public void onVideoPause() {
        long position = mVideoView.getCurrentPosition();
        if (null != videoPreviewView) {
            videoPreviewView.onVideoPause(position);
        }
    }

    @Override
    public void onVideoStopped() {
    }

    /**
     * Runs on every progress tick and updates the current time label and the preview strip. Each
     * view is null-checked because it is cleared after unbind.
     */
    @Override
    public void onVideoProgress(long currentPos, long duration, int bufferPercentage) {
        if (null != currentTime) {
            currentTime.setText(TimeUtils.formatTime(currentPos));
        }

        if (null != videoPreviewView) {
            videoPreviewView.onVideoProgressUpdate(currentPos, duration, bufferPercentage);
        }
    }

    /**
     * On completion, the current time label is set to the full duration, so it reads, for example,
     * 00:10 / 00:10.
     */
    @Override
    public void onVideoComplete() {
        if (null != videoPreviewView) {
            videoPreviewView.onVideoComplete();
        }
        if (null != currentTime) {
            currentTime.setText(TimeUtils.formatTime(mVideoView.getDuration()));
        }
    }

    /**
     * If the duration is known (greater than 0) and the position is within 20 of the end, the
     * video rewinds to 0 and the thumbnails scroll back to the start. For example, a duration of
     * 10000 and a position of 9990 restarts from 0. With a duration of 0 the video just starts.
     * The method always returns true.
     */
    private boolean playOrRestart() {
        //播放前判断位置，并赋值
        long duration = mVideoView.getDuration();
        if (duration > 0 && Math.abs(duration - mVideoView.getCurrentPosition()) < 20) {
            mVideoView.seekTo(0);
            videoPreviewView.scrollThumbnail2StartPos();
        }
        mVideoView.start();
        return true;
    }

    /**
     * Called when the scrubber asks to pause, before saving, on seeking to 0 and in onStop.
     */
    private void pausePlayback() {
        IjkMediaPlayer.native_profileEnd();
        mVideoView.pause();
    }

//---------------------------------------------保存视频，开始-----------------------------------------

    /**
     * 弹出提示框，确定要退出吗？
     */
    private void showUnsavedDialog() {
        // Shown on every close tap, whether or not an edit was made. The right button finishes the
        // activity and the left button only closes the dialog.
        final DeleteDubWarningDialog deleteDubWarningDialog = new DeleteDubWarningDialog(this);
        deleteDubWarningDialog.setTitleText("提示");
        deleteDubWarningDialog.setContentText("当前文件尚未保存，是否退出？");
        deleteDubWarningDialog.setRightButton("退出", view -> confirmExit(deleteDubWarningDialog, view));
        deleteDubWarningDialog.setLeftButton("取消", view -> dismissDialog(deleteDubWarningDialog, view));
        deleteDubWarningDialog.show();
    }

    /**
     * 弹出重命名操作框
     */
    private void showRenameDialog() {
        // Any existing rename fragment is removed in the same transaction, so only one rename
        // dialog can show. The back stack entry lets back dismiss it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("rename");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Starts with an empty name. Confirm calls saveVideo, which may refuse the name, and the
        // user then has to try again.
        RenameDialog dialog = RenameDialog.newInstance("");
        dialog.setListener(new RenameDialog.OnRenameListener() {

            @Override
            public void onCancel() {
                dismissLoading();
            }

            @Override
            public void onConfirm(String name) {
                saveVideo(name);
            }
        });
        dialog.show(ft, "rename");
    }

    /**
     * 使用异步任务保存文件：把编辑后的视频移动到保存目录
     */
    private static class SaveVideoTask extends AsyncTask {
        String videoPath;
        int recordType;
        String fileName;
        WeakReference<EditPreViewVideoActivity> activityRef;

        /**
         * A static task that holds the activity only weakly, so an unfinished copy does not keep a
         * closed screen alive. doInBackground copies off the main thread, and onPostExecute
         * handles the path on the main thread.
         */
        public SaveVideoTask(EditPreViewVideoActivity activity, String videoPath, String fileName, int repeatCount) {
            this.videoPath = videoPath;
            this.activityRef = new WeakReference<>(activity);
            this.fileName = fileName;
            // recordType holds the repeat count passed in and is later given to createRecord.
            this.recordType = repeatCount;
        }

        @Override
        protected String doInBackground(Object[] params) {
            return copyVideoFile();
        }


        @Override
        protected void onPostExecute(Object result) {
            handleSaveResult((String) result);
        }

        /**
         * Returns the absolute destination path, or null if the path or name is empty, the source
         * is missing or the copy fails. The save directory is created if it is absent. The source
         * is deleted only after a successful copy, so a failure leaves the edit file in place.
         */
        private String copyVideoFile() {
            if (TextUtils.isEmpty(videoPath) || TextUtils.isEmpty(fileName)) {
                return null;
            }
//            视频原文件
            File srcVideo = new File(videoPath);
            if (!srcVideo.exists()) {
                return null;
            }
            File externalDir = new File(FileUtils.getSaveDir());
            if (!externalDir.exists()) {
                externalDir.mkdirs();
            }
//            目标视频文件
            File distVideo = new File(externalDir, fileName);

//            复制到保存目录
            boolean copied = FileUtils.copyFile(srcVideo, distVideo);
            if (copied) {
                if (srcVideo.exists()) {
//                    删除编辑生成的临时视频文件
                    srcVideo.delete();
                }
                return distVideo.getAbsolutePath();
            }
            return null;
        }

        private void handleSaveResult(String path) {
            super.onPostExecute(path);
            // The activity may be gone by the time the copy returns. In that case nothing else
            // runs, and no record is created either.
            EditPreViewVideoActivity activity = activityRef.get();
            if (null == activity || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            // On failure the loading closes, a toast is shown and the screen stays open. On success
            // the record is created before event 263 is posted, so the list refresh sees it, and
            // then the screen closes.
            if (TextUtils.isEmpty(path)) {
//                保存视频失败
                activity.dismissLoading();
                ToastLess.$("保存视频失败，请重试");
            } else {
//                保存视频成功
                VideoRecordUtils.createRecord(path, false, recordType);

                // 通知录像列表刷新
                EventBus.getInstance().post(263);

                activity.dismissLoading();

                activity.finish();
            }
        }
    }
//---------------------------------------------保存视频，结束-----------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only RESULT_OK is handled. Cut, speed, reverse and dubbing return their output in the
        // path extra. If that file exists, the reload is posted to run 200 ms later on the main
        // thread.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2338:
                case 2339:
                case 2337:
                case 2341: {
//                    剪辑,变速,倒放,配音
                    String newVideoPath = data.getStringExtra("path");
                    if (!FileUtils.isFileExists(newVideoPath)) {
//                        视频文件不存在
                        ToastLess.$("视频文件不存在！");
                        return;
                    }
                    new Handler().postDelayed(() -> reloadVideo(newVideoPath), 200);
                }
                break;
                // A successful music result closes this editor as well.
                case 2340: {
//                    音乐
                    finish();
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Save opens login for a result when the user is logged out and then returns, so the tap has
     * to be repeated. It also refuses while no edit has been loaded.
     */
    @OnClick({R.id.close_image, R.id.save_btn})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_image:
//                返回上一级
                showUnsavedDialog();
                break;
            case R.id.save_btn:
//                保存视频
                if (!UserPrefs.isLoggedIn(this)) {
                    LoginActivity.startForResult(this, 0x0068);
                    return;
                }
                if (!videoEdited) {
                    ToastLess.$("您尚未编辑视频！");
                    return;
                }
                showRenameDialog();
                break;
        }
    }

    /**
     * The player is released before the activity's own teardown.
     */
    @Override
    protected void onDestroy() {
        //推出播放器
        mVideoView.release(true);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Playback pauses whenever the screen is no longer visible.
        super.onStop();

        pausePlayback();
    }
}
