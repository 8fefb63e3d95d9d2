/*
 * Runs the app's screen capture as a bound foreground service. A client binds through LocalBinder,
 * supplies a MediaProjection and sizes, then calls startRecord, pauseRecord, resumeRecord and
 * stopRecord. Each start or resume writes a new MP4 segment, and stopRecord either keeps a lone
 * segment or merges them. Screenshots take a separate path: initImageReader mirrors the screen
 * into an ImageReader, and captureScreenshotAsync writes the latest frame to a PNG on a worker
 * thread. State is shared with the rest of the app through static RecordState and RecordStatus
 * fields, and progress goes out as integer EventBus events, some of which the service hears itself
 * to refresh its notification, whose buttons send tokened broadcasts back to ActionReceiver.
 */
package com.galsavan.superrecord.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.SuperRecordApplication;
import com.galsavan.superrecord.activity.MainActivity;
import com.galsavan.superrecord.activity.RecordFinishActivity;
import com.galsavan.superrecord.bean.RecordingSummary;
import com.galsavan.superrecord.bean.SavedRecording;
import com.galsavan.superrecord.data.AudioRecordUtils;
import com.galsavan.superrecord.data.MediaUtils;
import com.galsavan.superrecord.data.UserPrefs;
import com.galsavan.superrecord.data.VideoRecordUtils;
import com.galsavan.superrecord.importer.FloatPermissionHelper;
import com.galsavan.superrecord.importer.FloatWindowManager;
import com.galsavan.superrecord.thread.ScreenRecordThread;
import com.galsavan.superrecord.thread.ScreenRecorder;
import com.galsavan.superrecord.util.DisplayUtil;
import com.galsavan.superrecord.util.EventBus;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.util.MediaStoreUtil;
import com.galsavan.superrecord.util.PermissionUtils;
import com.galsavan.superrecord.util.RecordState;
import com.galsavan.superrecord.util.RecordStatus;
import com.galsavan.superrecord.util.TimeUtils;
import com.galsavan.superrecord.util.VideoMerger;
import com.jayfeng.lesscode.core.ToastLess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import rx.Subscription;

public class RecordVideoService extends Service {
    /**
     * startRecording returns false while this is null, and initImageReader dereferences it, so
     * setMediaProjection must be called first.
     */
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private int dpi;
    /**
     * screenWidth and screenHeight size the ImageReader and virtual display used for screenshots,
     * while videoWidth and videoHeight size the encoder and saved items; all default to 720 × 1280
     * until setScreenSize or setVideoSize runs.
     */
    private int screenWidth = 720;
    private int screenHeight = 1280;
    private int videoWidth = 720;
    private int videoHeight = 1280;
    /**
     * Both the first delay and the repeat period of the storage check: 10 000 ms.
     */
    private long timerPeriod = 10* 1000l;
    private Timer timer;
    private TimerTask timerTask;
    private ImageReader imageReader;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wakeLock;
    /**
     * Milliseconds that createRecordItem stores as a segment's duration; stopRecord later
     * overwrites it with the length of the whole recording.
     */
    private long recordBaseTime;
    private Intent startIntent;
    private ScreenRecorder recorder;
    private ScreenRecordThread altRecorder;
    private Subscription busSubscription;
    private ActionReceiver actionReceiver;
    private HandlerThread serviceThread;
    /**
     * Segments of the current recording, one SavedRecording per pause or per stop while recording;
     * startRecord replaces the list, and createRecordItem needs it to be non-null.
     */
    private List<SavedRecording> records;
    /**
     * Set by the first low-storage warning and cleared only when the check stops a recording, so a
     * recording warns at most once before being stopped.
     */
    private boolean lowStorageWarned = false;
    /**
     * Keeps the last value chosen in startRecording, and stays 0 until a quality of 1, 2 or 3 is
     * read.
     */
    private int bitRate;
    /**
     * Random for each service instance; it goes into every notification broadcast, and
     * ActionReceiver drops any broadcast that does not carry it.
     */
    private final String actionToken = UUID.randomUUID().toString();

    /**
     * All buttons share request code 0, but each action string yields a distinct PendingIntent;
     * FLAG_CANCEL_CURRENT cancels the earlier one for the same action whenever the notification is
     * rebuilt.
     */
    private PendingIntent createBroadcastIntent(String broadcastStr) {
        Intent intent = new Intent();
        intent.setAction(broadcastStr);
        intent.setPackage(getPackageName());
        intent.putExtra("action_token", actionToken);
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static void notifyScreenshotEmpty() {
        EventBus.getInstance().post(279);
    }

    private static void notifyScreenshotError() {
        EventBus.getInstance().post(278);
    }

    /**
     * Runs on the main thread. It registers the PNG through MediaStoreUtil, passing the capture
     * time held in the duration field. It confirms with a plain toast, or through the app-wide
     * recordService's window when that service exists and overlays are allowed.
     */
    private void handleScreenshotSaved(RecordingSummary item) {
        MediaStoreUtil.insertImage(this, item.getFilePath(), item.getDuration());
        if (SuperRecordApplication.recordService == null || !FloatPermissionHelper.hasFloatPermission(this)) {
            ToastLess.$("截图保存成功");
            return;
        }
        SuperRecordApplication.recordService.showRecordWindow();
        SuperRecordApplication.recordService.showToast("截图保存成功");
    }

    /**
     * Needs SuperRecordApplication.recordService to be set; captureScreenshot only calls this with
     * overlay permission granted and nothing recording.
     */
    private static void showCaptureWindow(Bitmap bitmap, RecordingSummary item) {
        SuperRecordApplication.recordService.showCaptureWindow(bitmap, item);
    }

    /**
     * Called on the capture thread. The audio-record save runs there, the confirmation is posted
     * to the main thread, and the done event follows one second later.
     */
    private void finishScreenshot(RecordingSummary item) {
        AudioRecordUtils.saveAudioRecord(item);
        mainHandler.post(() -> handleScreenshotSaved(item));
        mainHandler.postDelayed(RecordVideoService::notifyScreenshotDone, 1000);
    }

    /**
     * Stores event in RecordState.launchPage, then launches MainActivity through a PendingIntent;
     * a cancelled intent is only printed.
     */
    private void showMainActivity(int event) {
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        RecordState.launchPage = event;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    private static void notifyScreenshotDone() {
        EventBus.getInstance().post(262);
    }

    /**
     * Turns notification button broadcasts into actions. Broadcasts without this instance's token
     * are ignored, as are those for which TimeUtils.isFastClick() returns true. Otherwise the
     * pause and start windows are hidden and the mini control window shown, before the action
     * string is mapped to a code from 0 to 6 and dispatched.
     */
    private class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!actionToken.equals(intent.getStringExtra("action_token"))) {
                return;
            }
            if (!TimeUtils.isFastClick()) {
                FloatWindowManager.hidePauseRecordWindow(RecordVideoService.this);
                FloatWindowManager.hideStartRecordWindow(RecordVideoService.this);
                FloatWindowManager.showMiniControlWindow(RecordVideoService.this);
                String action = intent.getAction();
                int actionCode = -1;
                // An unknown action leaves the code at -1, which matches no case below, so only
                // the window change and the status bar collapse happen.
                switch (action) {
                    case "com.galsavan.superrecord.record_pic":
                        actionCode = 4;
                        break;
                    case "com.galsavan.superrecord.record_home":
                        actionCode = 6;
                        break;
                    case "com.galsavan.superrecord.record_stop":
                        actionCode = 3;
                        break;
                    case "com.galsavan.superrecord.record_pause":
                        actionCode = 2;
                        break;
                    case "com.galsavan.superrecord.record_start":
                        actionCode = 0;
                        break;
                    case "com.galsavan.superrecord.record_anchor":
                        actionCode = 5;
                        break;
                    case "com.galsavan.superrecord.record_resume":
                        actionCode = 1;
                        break;
                    default:
                        break;
                }
                // Start, resume and screenshot events are posted after a delay on the main
                // handler, while pause and stop are posted at once; start also sets
                // RecordState.pendingReturn first.
                switch (actionCode) {
                    case 0:
                        RecordState.pendingReturn = true;
                        mainHandler.postDelayed(ActionReceiver::sendEvent100, 200);
                        break;
                    case 1:
                        mainHandler.postDelayed(ActionReceiver::sendEvent306, 200);
                        break;
                    case 2:
                        EventBus.getInstance().post(307);
                        break;
                    case 3:
                        EventBus.getInstance().post(102);
                        break;
                    case 4:
                        // The capture window is hidden first, and the screenshot event waits 400
                        // ms.
                        FloatWindowManager.hideCaptureWindow(RecordVideoService.this);
                        mainHandler.postDelayed(ActionReceiver::sendEvent336, 400);
                        break;
                    case 5:
                        if (FloatPermissionHelper.hasFloatPermission(RecordVideoService.this)) {
                            // Turning the camera on without camera permission is refused: the bar
                            // is collapsed and, from API 23, a toast asks for the permission.
                            // Turning it off never needs the permission.
                            if (!PermissionUtils.hasCameraPermission() && !RecordState.anchorEnabled) {
                                collapseStatusBar();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    ToastLess.$("您已禁止摄像头权限，请前往设置开启权限");
                                    return;
                                }
                                return;
                            }
                            RecordState.anchorEnabled = !RecordState.anchorEnabled;
                            EventBus.getInstance().post(368);
                            break;
                        }
                        break;
                    case 6:
                        // While editing, the action returns before collapsing the status bar.
                        if (RecordState.isEditing) {
                            ToastLess.$("正在编辑中");
                            return;
                        }
                        DisplayUtil.bringAppToFront(RecordVideoService.this);
                        showMainActivity(0);
                        EventBus.getInstance().post(384);
                        break;
                }
                collapseStatusBar();
            }
        }

        private static void sendEvent100() {
            EventBus.getInstance().post(100);
        }

        private static void sendEvent306() {
            EventBus.getInstance().post(306);
        }

        private static void sendEvent336() {
            EventBus.getInstance().post(336);
        }
    }

    /**
     * Rebuilds the foreground notification for the current RecordStatus and reposts it under id
     * 111, which replaces the previous one. Without a bind intent it does nothing, since the
     * content intent starts the service with that intent. Example: while paused, start and pause
     * are hidden and resume and stop are shown.
     */
    private void updateNotification() {
        if (this.startIntent == null) {
            return;
        }
        Notification.Builder builder = new Notification.Builder(this);
        // From API 26 a channel is required; creating it again with the same id on each refresh is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("SuperRecord", "超级录屏大师", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder.setChannelId("SuperRecord");
        }
        builder.setSmallIcon(R.mipmap.ic_launcher);
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_recording);
        if (RecordStatus.isRecording()) {
            contentView.setViewVisibility(R.id.tv_notify_start, View.GONE);
            contentView.setViewVisibility(R.id.tv_notify_resume, View.GONE);
            contentView.setViewVisibility(R.id.tv_notify_pause, View.VISIBLE);
            contentView.setViewVisibility(R.id.tv_notify_stop, View.VISIBLE);
            contentView.setOnClickPendingIntent(R.id.tv_notify_pause, createBroadcastIntent("com.galsavan.superrecord.record_pause"));
            contentView.setOnClickPendingIntent(R.id.tv_notify_stop, createBroadcastIntent("com.galsavan.superrecord.record_stop"));
        } else {
            if (!RecordStatus.isPaused()) {
                contentView.setViewVisibility(R.id.tv_notify_resume, View.GONE);
                contentView.setViewVisibility(R.id.tv_notify_pause, View.GONE);
                contentView.setViewVisibility(R.id.tv_notify_stop, View.GONE);
                contentView.setViewVisibility(R.id.tv_notify_start, View.VISIBLE);
                contentView.setOnClickPendingIntent(R.id.tv_notify_start, createBroadcastIntent("com.galsavan.superrecord.record_start"));
            } else {
                contentView.setViewVisibility(R.id.tv_notify_start, View.GONE);
                contentView.setViewVisibility(R.id.tv_notify_pause, View.GONE);
                contentView.setViewVisibility(R.id.tv_notify_resume, View.VISIBLE);
                contentView.setViewVisibility(R.id.tv_notify_stop, View.VISIBLE);
                contentView.setOnClickPendingIntent(R.id.tv_notify_resume, createBroadcastIntent("com.galsavan.superrecord.record_resume"));
                contentView.setOnClickPendingIntent(R.id.tv_notify_stop, createBroadcastIntent("com.galsavan.superrecord.record_stop"));
            }
        }
        contentView.setViewVisibility(R.id.tv_notify_pic, View.VISIBLE);
        contentView.setOnClickPendingIntent(R.id.tv_notify_pic, createBroadcastIntent("com.galsavan.superrecord.record_pic"));
        contentView.setViewVisibility(R.id.tv_notify_home, View.VISIBLE);
        contentView.setOnClickPendingIntent(R.id.tv_notify_home, createBroadcastIntent("com.galsavan.superrecord.record_home"));
        // Both camera views send the same action, and the receiver toggles RecordState.anchorEnabled.
        if (RecordState.anchorEnabled) {
            contentView.setViewVisibility(R.id.tv_notify_camera_close, View.GONE);
            contentView.setViewVisibility(R.id.tv_notify_camera_open, View.VISIBLE);
            contentView.setOnClickPendingIntent(R.id.tv_notify_camera_open, createBroadcastIntent("com.galsavan.superrecord.record_anchor"));
        } else {
            contentView.setViewVisibility(R.id.tv_notify_camera_open, View.GONE);
            contentView.setViewVisibility(R.id.tv_notify_camera_close, View.VISIBLE);
            contentView.setOnClickPendingIntent(R.id.tv_notify_camera_close, createBroadcastIntent("com.galsavan.superrecord.record_anchor"));
        }
        builder.setContent(contentView);
        builder.setSound(null);
        builder.setVibrate(null);
        builder.setAutoCancel(true);
        builder.setContentIntent(PendingIntent.getService(this, 0, this.startIntent, 0));
        startForeground(111, builder.build());
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; it listens only for the seven actions
     * the notification sends.
     */
    private void registerActionReceiver() {
        actionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galsavan.superrecord.record_start");
        filter.addAction("com.galsavan.superrecord.record_resume");
        filter.addAction("com.galsavan.superrecord.record_pause");
        filter.addAction("com.galsavan.superrecord.record_stop");
        filter.addAction("com.galsavan.superrecord.record_pic");
        filter.addAction("com.galsavan.superrecord.record_anchor");
        filter.addAction("com.galsavan.superrecord.record_home");
        registerReceiver(actionReceiver, filter);
    }

    /**
     * Shared by startRecord and resumeRecord, so each start or resume opens a new segment file
     * named by the current second. It returns false without a projection or while already
     * recording. Quality 1, 2 or 3 picks a bit rate of 2 097 152, 4 194 304 or 5 242 880 (2, 4 or
     * 5 × 1024 × 1024). useScreenRecorder picks the encoder class, and pause and stop must see the
     * same flag so they stop the one that was started.
     */
    private boolean startRecording() {
        if (this.mediaProjection == null) {
            return false;
        }
        if (RecordStatus.isRecording()) {
            return false;
        }
        RecordState.currentVideoName = new SimpleDateFormat("yyyyMMddHHmmss").format(Long.valueOf(System.currentTimeMillis()));
        RecordState.currentVideoPath = getVideoFilePath() + RecordState.currentVideoName + ".mp4";
        int videoClarity = UserPrefs.getVideoQuality(this);
        switch (videoClarity) {
            case 1:
                bitRate = 2097152;
                break;
            case 2:
                bitRate = 4194304;
                break;
            case 3:
                bitRate = 5242880;
                break;

        }
        if (RecordState.useScreenRecorder) {
            recorder = new ScreenRecorder(videoWidth, videoHeight, bitRate, 1, mediaProjection, RecordState.currentVideoPath);
            recorder.start();
        } else {
            altRecorder = new ScreenRecordThread(videoWidth, videoHeight, bitRate, 1, mediaProjection, RecordState.currentVideoPath);
            altRecorder.start();
        }
        // State and start time are set after the encoder starts; getElapsedTime and pauseRecord
        // measure from recordStartTime.
        RecordStatus.setState(RecordStatus.RECORDING);
        RecordState.recordStartTime = SystemClock.elapsedRealtime();
        setKeepScreenOn(this, true);
        // Any storage timer left from an earlier segment is cancelled, so only one runs at a time.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timerTask = new TimerTask() {
            // Runs on the main thread. With overlay permission and the float window setting on, it
            // swaps in the storage window; otherwise it opens MainActivity and posts 275.
            private void warnLowStorage() {
                if (FloatPermissionHelper.hasFloatPermission(RecordVideoService.this) && RecordState.floatWindowEnabled) {
                    FloatWindowManager.hidePauseRecordWindow(RecordVideoService.this);
                    FloatWindowManager.hideStartRecordWindow(RecordVideoService.this);
                    FloatWindowManager.showStorageWindow(RecordVideoService.this);
                    return;
                }
                openMainActivityOnUi();
                EventBus.getInstance().post(275);
            }

            // Opens MainActivity and posts 102, the same event the stop button sends.
            private void stopOnLowStorage() {
                openMainActivityOnUi();
                EventBus.getInstance().post(102);
            }

            @Override
            public void run() {
                // Runs on the Timer thread, so UI work is posted to mainHandler. Because of the
                // else-if, a check below 200 MiB with no warning yet only warns. At 150 MiB it
                // warns, and a later check at 90 MiB cancels the timer and stops. If the first
                // check already reads 90 MiB, the stop comes one period after the warning.
                StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().toString());
                // Free space is block size times available blocks.
                long blockSize = statFs.getBlockSizeLong();
                long availSize = blockSize * statFs.getAvailableBlocksLong();
                // Warn once below 200 MB free space, stop below 100 MB
                if (!lowStorageWarned && availSize < 200 * 1024 * 1024) {
                    lowStorageWarned = true;
                    mainHandler.post(this::warnLowStorage);
                } else if (availSize < 100 * 1024 * 1024) {
                    timer.cancel();
                    // Cleared so that the next recording warns again.
                    lowStorageWarned = false;
                    mainHandler.post(this::stopOnLowStorage);
                }
            }
        };
        timer.schedule(timerTask, timerPeriod, timerPeriod);
        return true;
    }

    /**
     * Deletes the files of merged segments; a null or empty list and missing files are skipped,
     * and the result of delete is not checked.
     */
    private void deleteRecordFiles(List<SavedRecording> list) {
        if (list != null && !list.isEmpty()) {
            for (SavedRecording item : list) {
                File file = new File(item.getFilePath());
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Registers the file with VideoRecordUtils along with its orientation, then posts 400.
     */
    private void onVideoSaved(String file, int orientation) {
        VideoRecordUtils.createRecord(file, true, orientation);
        EventBus.getInstance().post(400);
    }

    /**
     * Refreshes the notification only for the codes this class posts on start (101), stop (103),
     * resume (304), pause (305) and camera toggle (368); all other events are ignored.
     */
    private void onRecordEvent(Integer event) {
        if (event != 101 && event != 103 && event != 368 && event != 304 && event != 305) {
            return;
        }
        updateNotification();
    }

    /**
     * Builds one segment entry from file and the current recordBaseTime and appends it to records.
     * Save time comes from the wall clock, the title is the name of the segment just recorded, and
     * the size is set only if the file exists.
     */
    private void createRecordItem(String file) {
        SavedRecording item = new SavedRecording();
        item.setId(UUID.randomUUID().toString());
        item.setFilePath(file);
        long recordTime = System.currentTimeMillis();
        item.setSaveTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(recordTime));
        item.setTitle(RecordState.currentVideoName);
        // The duration is stored in milliseconds and shown as elapsed HH:mm:ss in any zone: 90 000
        // ms gives 00:01:30.
        item.setDuration(recordBaseTime);
        // The same millisecond value is kept raw as the duration and formatted as the display
        // time.
        item.setRecordTime(MediaUtils.formatTime(recordBaseTime));
        File recordFile = new File(file);
        if (recordFile.exists()) {
            item.setFileSize(MediaUtils.formatFileSize(recordFile.length()));
        }
        item.setSelected(false);
        item.setRepeatCount(RecordState.recordMode);
        item.setVideoWidth(videoWidth);
        item.setVideoHeight(videoHeight);
        item.setLocked(true);
        records.add(item);
    }

    /**
     * Mirrors the screen into the ImageReader's surface at screenWidth × screenHeight and dpi;
     * mediaProjection and imageReader must both be set.
     */
    private void createVirtualDisplay() {
        this.virtualDisplay = this.mediaProjection.createVirtualDisplay("screen",
                this.screenWidth, this.screenHeight, this.dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, this.imageReader.getSurface(),
                null, null);
    }

    private void releaseVirtualDisplay() {
        if (this.virtualDisplay != null) {
            this.virtualDisplay.release();
            this.virtualDisplay = null;
        }
    }

    /**
     * Posts openMainActivity to the main thread so the timer's callbacks can use it.
     */
    private void openMainActivityOnUi() {
        mainHandler.post(this::openMainActivity);
    }

    /**
     * Same launch as showMainActivity, but without setting launchPage.
     */
    private void openMainActivity() {
        Intent activityIntent = new Intent(this, MainActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(activityIntent);
    }

    /**
     * Runs on the thread from captureScreenshotAsync and needs initImageReader to have run. A
     * failed acquire posts the error event, and a null image, meaning no frame is available, posts
     * the empty event.
     */
    private void captureScreenshot() {
        Image image;
        try {
            image = this.imageReader.acquireLatestImage();
        } catch (Exception e) {
            mainHandler.post(() -> notifyScreenshotError());
            return;
        }
        if (image != null) {
            RecordState.screenshotName = new SimpleDateFormat("yyyyHHmmddMMss").format(Long.valueOf(System.currentTimeMillis()));
            RecordState.screenshotPath = getImageFilePath() + RecordState.screenshotName + ".png";
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            // Rows can be padded past width pixels, so the bitmap is widened by the padding in
            // pixels to take the whole buffer, then cropped. Example: width 720, pixel stride 4
            // and row stride 2 944 give 64 bytes of padding, a 736-pixel-wide bitmap and a
            // 720-wide crop.
            int rowPadding = planes[0].getRowStride() - (pixelStride * width);
            Bitmap paddedBitmap = Bitmap.createBitmap((rowPadding / pixelStride) + width, height, Bitmap.Config.ARGB_8888);
            paddedBitmap.copyPixelsFromBuffer(buffer);
            Bitmap croppedBitmap = Bitmap.createBitmap(paddedBitmap, 0, 0, width, height);
            RecordingSummary item = new RecordingSummary();
            item.setId(UUID.randomUUID().toString());
            item.setFilePath(RecordState.screenshotPath);
            item.setSelected(false);
            long recordTime = System.currentTimeMillis();
            // For a screenshot the duration field holds the capture time in epoch milliseconds,
            // which handleScreenshotSaved passes to MediaStoreUtil.
            item.setDuration(recordTime);
            item.setSaveTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(recordTime));
            item.setTitle(RecordState.screenshotName);
            // The image is closed once its pixels are in the bitmap, freeing one of the reader's
            // two slots.
            image.close();
            File screenshotFile = new File(RecordState.screenshotPath);
            try {
                // An existing file is deleted and a missing one created; FileOutputStream then
                // writes it anew in either case.
                if (screenshotFile.exists()) {
                    screenshotFile.delete();
                } else {
                    screenshotFile.createNewFile();
                }
                try (FileOutputStream fs = new FileOutputStream(screenshotFile)) {
                    croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fs);
                    fs.flush();
                }
                // Once the PNG is written: while recording, or without overlay permission, the
                // shot is saved directly. Otherwise it is shown through the app's record service.
                if (RecordStatus.isRecording() || !FloatPermissionHelper.hasFloatPermission(this)) {
                    finishScreenshot(item);
                } else {
                    mainHandler.post(() -> showCaptureWindow(croppedBitmap, item));
                }
                // Once the PNG is written the virtual display is released, so the next screenshot
                // needs initImageReader again to recreate it.
                releaseVirtualDisplay();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            mainHandler.post(() -> notifyScreenshotEmpty());
        }
    }

    /**
     * Handles a single-segment recording: it registers the file, brings the app forward, shows a
     * toast and opens RecordFinishActivity with the first entry VideoRecordUtils.queryAll()
     * returns.
     */
    private void onRecordFinished(List<SavedRecording> records) {
        onVideoSaved(records.get(0).getFilePath(), RecordState.videoOrientation);
        EventBus.getInstance().post(400);
        DisplayUtil.bringAppToFront(this);
        ToastLess.$("录屏成功，您可切换到视频也查看！");
        RecordFinishActivity.start(this, VideoRecordUtils.queryAll().get(0));
    }

    /**
     * Earlier segments plus the running one: with 30 000 ms recorded before a pause and 5 000 ms
     * since resuming, it returns 35 000. The running part is measured from the start time set when
     * recording starts or resumes.
     */
    public long getElapsedTime() {
        return (SystemClock.elapsedRealtime() - RecordState.recordStartTime) + RecordState.recordedDuration;
    }

    /**
     * Sets the encoder size for later startRecording calls and saved items. It also overwrites
     * dpi, as setScreenSize does, so whichever runs last wins.
     */
    public void setVideoSize(int width, int height, int metrics) {
        this.videoWidth = width;
        this.videoHeight = height;
        this.dpi = metrics;
    }

    /**
     * Keeping the screen on releases any lock already held before acquiring a new bright wake
     * lock, so at most one is held; passing false releases it and clears the field.
     */
    public void setKeepScreenOn(Context context, boolean keepScreenOn) {
        if (keepScreenOn) {
            if (this.wakeLock != null) {
                this.wakeLock.release();
            }
            this.wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "KeepScreenOn");
            this.wakeLock.acquire();
            return;
        }
        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }
    }

    public void setMediaProjection(MediaProjection projection) {
        this.mediaProjection = projection;
    }

    /**
     * Begins a fresh recording with an empty segment list. On success it shows a toast and posts
     * 101, which refreshes the notification through onRecordEvent.
     */
    public boolean startRecord(boolean isPlay) {
        this.records = new ArrayList<>();
        if (!startRecording()) {
            return false;
        }
        Toast.makeText(getApplicationContext(), getString(R.string.start_record), Toast.LENGTH_SHORT).show();
        EventBus.getInstance().post(101);
        return true;
    }

    /**
     * Collapses the notification shade by reflection on the statusbar system service, using
     * collapse up to API 16 and collapsePanels after. Any failure, such as a missing method, is
     * caught and printed.
     */
    public void collapseStatusBar() {
        try {
            String methodName;
            Object statusBarService = getSystemService("statusbar");
            Class<?> statusBarManager = statusBarService.getClass();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                methodName = "collapse";
            } else {
                methodName = "collapsePanels";
            }
            statusBarManager.getMethod(methodName).invoke(statusBarService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the size used for the ImageReader and virtual display, so call it before
     * initImageReader.
     */
    public void setScreenSize(int width, int height, int metrics) {
        this.screenWidth = width;
        this.screenHeight = height;
        this.dpi = metrics;
    }

    /**
     * Ends the recording from either the recording or the paused state. While recording, the
     * running segment is stopped and saved with its own length before recordBaseTime becomes the
     * total. When paused, pauseRecord already saved the last segment. Example: 30 000 ms, a pause,
     * then 20 000 ms more gives two segments and a total of 50 000 ms.
     */
    public boolean stopRecord() {
        long now;
        // The storage check ends with the recording, also when it was paused.
        if (timer != null) {
            timer.cancel();
        }
        if (RecordStatus.isRecording()) {
            if (RecordState.useScreenRecorder) {
                recorder.requestStop();
            } else {
                altRecorder.stopRecording();
            }
            recordBaseTime = SystemClock.elapsedRealtime() - RecordState.recordStartTime;
            createRecordItem(RecordState.currentVideoPath);
            now = SystemClock.elapsedRealtime() - RecordState.recordStartTime;
            recordBaseTime = RecordState.recordedDuration + now;
        } else if (RecordStatus.isPaused()) {
            recordBaseTime = RecordState.recordedDuration;
        }
        // Times and state are reset before the segments are handled, and 103 refreshes the
        // notification.
        RecordState.recordStartTime = 0;
        RecordState.recordedDuration = 0;
        RecordStatus.setState(RecordStatus.IDLE);
        EventBus.getInstance().post(103);
        // A single segment is saved as is after a 1 s delay. Any other count goes through
        // VideoMerger. Both keep this recording's segments, as a new start replaces the field.
        final List<SavedRecording> segments = this.records;
        if (segments.size() == 1) {
            mainHandler.postDelayed(() -> onRecordFinished(segments), 1000);
        } else {
            final String videoName = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
            final String videoPath = getVideoFilePath() + videoName + ".mp4";
            // The merged file gets a new timestamp name. On success the segment files are deleted;
            // on error each segment is saved as its own record.
            VideoMerger.merge(segments, videoPath, new VideoMerger.MergeCallback() {
                @Override
                public void onSuccess(String file) {
                    deleteRecordFiles(segments);
                    onVideoSaved(videoPath, RecordState.videoOrientation);
                    ToastLess.$("录屏成功，您可切换到视频也查看！");
                    RecordFinishActivity.start(RecordVideoService.this, VideoRecordUtils.queryAll().get(0));
                }

                @Override
                public void onError(int code) {
                    for (SavedRecording item : segments) {
                        VideoRecordUtils.saveRecord(item);
                    }
                    EventBus.getInstance().post(400);
                }
            });
        }
        // The wake lock is released at once, even while a single segment's save is still pending
        // on the handler.
        setKeepScreenOn(this, false);
        return true;
    }

    /**
     * Opens a new segment; earlier durations stay in RecordState.recordedDuration, so
     * getElapsedTime carries on from them.
     */
    public boolean resumeRecord() {
        if (!startRecording()) {
            return false;
        }
        ToastLess.$("继续录制");
        EventBus.getInstance().post(304);
        return true;
    }

    /**
     * Stops the running segment, adds its length to recordedDuration and saves it as a segment of
     * that length. Example: started at 10 000 ms and paused at 40 000 ms, with nothing recorded
     * before, gives recordedDuration 30 000. It does not check RecordStatus, so call it only while
     * recording.
     */
    public boolean pauseRecord() {
        if (RecordState.useScreenRecorder) {
            recorder.requestStop();
        } else {
            altRecorder.stopRecording();
        }
        RecordState.recordedDuration = (SystemClock.elapsedRealtime() - RecordState.recordStartTime) + RecordState.recordedDuration;
        RecordStatus.setState(RecordStatus.PAUSED);
        recordBaseTime = SystemClock.elapsedRealtime() - RecordState.recordStartTime;
        createRecordItem(RecordState.currentVideoPath);
        EventBus.getInstance().post(305);
        return true;
    }

    /**
     * Logs the video directory, then returns it as the prefix that file names are appended to.
     */
    public String getVideoFilePath() {
        Log.e("-main-", FileUtils.getVideoDir());
        return FileUtils.getVideoDir();
    }

    public String getImageFilePath() {
        return FileUtils.getImageDir();
    }

    public void initImageReader() {
        // RGBA_8888 has four bytes per pixel, which matches the ARGB_8888 bitmap copy in
        // captureScreenshot. At most 2 images can be held. A projection must be set before this is
        // called. The reader of the previous capture is closed first.
        if (this.imageReader != null) {
            this.imageReader.close();
        }
        this.imageReader = ImageReader.newInstance(this.screenWidth, this.screenHeight, PixelFormat.RGBA_8888, 2);
        // The display is created at once, so frames start arriving before the first capture.
        createVirtualDisplay();
    }

    /**
     * Starts a new thread for each call, keeping the capture and file writing off the caller's
     * thread.
     */
    public void captureScreenshotAsync() {
        new Thread(() -> {
            captureScreenshot();
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The bind intent is kept for the notification's content intent, and the foreground
        // notification is shown.
        this.startIntent = intent;
        updateNotification();
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A background-priority HandlerThread is started here and quit in onDestroy.
        serviceThread = new HandlerThread("service_thread", Process.THREAD_PRIORITY_BACKGROUND);
        serviceThread.start();
        RecordStatus.setState(RecordStatus.IDLE);
        registerActionReceiver();
        // The bus subscription drives onRecordEvent until onUnbind ends it.
        this.busSubscription = EventBus.getInstance().toObservable(Integer.class).subscribe(integer -> onRecordEvent(integer));
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver from onCreate, releases any wake lock and stops the storage
        // check.
        super.onDestroy();
        unregisterReceiver(actionReceiver);
        setKeepScreenOn(this, false);
        if (timer != null) {
            timer.cancel();
        }
        serviceThread.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Once the foreground notification and the subscription are removed, events no longer
        // refresh a notification.
        stopForeground(true);
        if (this.busSubscription != null) {
            this.busSubscription.unsubscribe();
        }
        return super.onUnbind(intent);
    }

    /**
     * Gives clients in the same process a direct reference to this service instance.
     */
    public class LocalBinder extends Binder {
        public RecordVideoService getService() {
            return RecordVideoService.this;
        }
    }
}
