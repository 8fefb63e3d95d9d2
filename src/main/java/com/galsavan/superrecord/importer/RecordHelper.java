/*
 * Drives screenshots and screen recording as a process-wide singleton. It binds
 * RecordVideoService, asks for storage and audio through RxPermissions, and asks for the
 * screen-capture grant through RecordPermissionActivity, whose result comes back in
 * onActivityResult. The granted result code and Intent are stored and reused to build one
 * MediaProjection, which the screenshot path (startProjection) and the recording path
 * (startRecording) share and hand to the service. The binding must connect before either path
 * runs, and release() must run before a new instance can be made.
 */
package com.galsavan.superrecord.importer;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import com.galsavan.superrecord.SuperRecordApplication;
import com.galsavan.superrecord.activity.RecordPermissionActivity;
import com.galsavan.superrecord.service.RecordVideoService;
import com.galsavan.superrecord.util.DisplayUtil;
import com.galsavan.superrecord.util.EventBus;
import com.galsavan.superrecord.util.PermissionUtils;
import com.galsavan.superrecord.util.RecordState;
import com.galsavan.superrecord.util.RecordStatus;
import com.jayfeng.lesscode.core.ToastLess;
import com.tbruyelle.rxpermissions2.RxPermissions;

/**
 * 录屏帮助类（单例模式）
 *
 * @see RecordVideoService
 */
public class RecordHelper {

    private Intent resultData;
    private int resultCode;
    /**
     * Set only by requestRecordPermissions and cleared by the first result, so
     * onAudioPermissionResult acts once per request and ignores any later emission.
     */
    private boolean pendingPermission = false;
    private final int longSide = 1280; // 录像时视频大的一边
    private final int shortSide;//由宽高比的短边

    private volatile static RecordHelper instance;    // 利用双重锁实现了单例模式的线程安全
    // 录制服务连接
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Until this runs, recordService is null, so every projection, sizing and record call
            // below depends on the binding having connected first.
            recordService = ((RecordVideoService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    private MediaProjectionManager projectionManager;        // 录屏管理
    private MediaProjection mediaProjection;        //录屏实现类
    // 录屏权限实现类回调，当录屏权限无效时触发
    private MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // Drops the dead projection so the next startRecording or startProjection builds a
            // fresh one from the stored resultCode and resultData; a recording in progress is
            // restarted at once with that new projection.
            mediaProjection.unregisterCallback(projectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
            if (RecordStatus.isRecording()) {
                startRecording(); // 自动重新开始录制
            }
        }
    };
    private RxPermissions permissionRequester;
    private RecordVideoService recordService;
    private AppCompatActivity activity;

    private RecordHelper(AppCompatActivity activity) {
        // Scales the fixed long side by width over height in integer math, e.g. 1080x1944 gives
        // 1080*1280/1944 = 711, which the next line turns into 710; 1080x1920 gives 720, which
        // stays.
        int scaledSide = DisplayUtil.screenWidth * longSide / DisplayUtil.screenHeight;
        shortSide = scaledSide % 2 == 1 ? scaledSide - 1 : scaledSide; // 视频宽或高必须是偶数
        this.activity = activity;
        // 低于5.0即版本码21不支持录屏接口
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The service is then left unbound and permissionRequester and projectionManager stay
            // null, which is why requestRecordStart, startRecord and requestProjection check the
            // SDK level first.
            return;
        }
        // 录制视频服务
        activity.bindService(new Intent(this.activity, RecordVideoService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        permissionRequester = new RxPermissions(this.activity);
        projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * 创建录屏实例
     *
     * @return 录屏实例
     */
    public static RecordHelper getInstance(AppCompatActivity activity) {
        // 双重锁保证只有一个实例
        if (instance == null) {
            synchronized (RecordHelper.class) {
                if (instance == null) {
                    // Only the first caller's activity is kept; later calls return this helper
                    // unchanged until release() clears instance.
                    instance = new RecordHelper(activity);
                }
            }
        }
        return instance;
    }

    private void onAudioPermissionResult(Boolean granted) throws Exception {
        if (!pendingPermission) {
            return;
        }
        pendingPermission = false;
        // RxPermissions emits one combined result here, true only when storage and audio were both
        // granted.
        if (granted) {
            // 用户允许获取读写存储设备权限，准备开始录屏
            if (PermissionUtils.isAudioAvailable()){
                startRecording();
            }else {
                ToastLess.$("录音被占用，请先关闭其他录音。");
            }
        } else {
            // 用户不允许获取读写存储设备权限
            ToastLess.$("未开启所需权限无法使用！");
        }
    }

    private void onStoragePermissionResult(Boolean granted) throws Exception {
        // With a stored projection grant it captures right away; otherwise it asks with code 700,
        // and onActivityResult then calls startProjection.
        if (granted) {
            // 用户允许获取读写存储设备权限
            if (resultCode != Activity.RESULT_CANCELED && resultData != null) {
                startProjection();
            } else {
                requestProjection(700);
            }
        } else {
            // 用户不允许获取读写存储设备权限
            ToastLess.$("存储权限未开启，无法为您保存截图！");
        }
    }

    private void startProjection() {
        // Shares the lazily built projection with startRecording, so whichever runs first creates
        // it; the callback goes on a Handler for the calling thread's Looper.
        if (mediaProjection == null) {
            // 录屏关键类
            mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
            recordService.setMediaProjection(mediaProjection);
            // 有可能录屏被取消了，这里加上监听判断
            mediaProjection.registerCallback(projectionCallback, new Handler());
        }
        // Screenshot size follows the service's current orientation, while recording uses
        // RecordState.isPortrait; portrait passes the short side as width.
        int orientation = recordService.getResources().getConfiguration().orientation; //获取屏幕方向
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            recordService.setScreenSize(shortSide, longSide, DisplayUtil.densityDpi);
        } else {
            recordService.setScreenSize(longSide, shortSide, DisplayUtil.densityDpi);
        }
        try{
            recordService.initImageReader();
        }catch (Exception e){
            // A failure is reported as an unsupported screenshot (event 278), and no capture is
            // scheduled.
            e.printStackTrace();
            EventBus.getInstance().post(278);
            return;
        }
        // The capture runs 200 ms later on this thread's Looper, only after the image reader was
        // set up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshRecording();
            }
        }, 200);
    }

    // 请求录屏所需要的权限
    private void requestRecordPermissions() {
        pendingPermission = true;
        permissionRequester.request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        ).subscribe(granted -> onAudioPermissionResult(granted));
    }

    // 请求启动录制服务
    private void startRecording() {
        if (mediaProjection == null) {
            // 录屏关键类
            mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
            recordService.setMediaProjection(mediaProjection);
            // 有可能录屏被取消了，这里加上监听判断
            mediaProjection.registerCallback(projectionCallback, new Handler());
        }
        // 设置录像的视频大小
        if (RecordState.isPortrait) {
            recordService.setVideoSize(shortSide, longSide, DisplayUtil.densityDpi);
        } else {
            recordService.setVideoSize(longSide, shortSide, DisplayUtil.densityDpi);
        }
        recordService.startRecord(RecordState.isPortrait);
    }

    private void refreshRecording() {
        recordService.captureScreenshotAsync();
    }

    /**
     * 请求存储权限后截屏
     */
    public void requestRecordStart() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ToastLess.$("暂不支持该手机，请更换设备！");
            return;
        }
        // The screenshot path needs only storage; the answer goes to onStoragePermissionResult.
        permissionRequester.request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).subscribe(granted -> onStoragePermissionResult(granted));
    }

    /**
     * 请求屏幕录制权限
     *
     * @param requestCode 请求码
     */
    public void requestProjection(int requestCode) { //录制或截屏
        // The grant comes back later through onActivityResult with this same code, 700 for a
        // screenshot or 701 for a recording.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 5.0 以上版本进行关键类初始化准备
            RecordPermissionActivity.start(activity, requestCode);
        }
    }

    /**
     * 请求录屏权限后的返回
     *
     * @param requestCode  请求码
     * @param resultCode   结果码
     * @param resultIntent 返回的Intent数据
     */
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // 视频录制需要使用的原始数据
        if (resultCode == Activity.RESULT_CANCELED || resultIntent == null) {
            // On refusal the earlier resultCode and resultData stay as they were; the floating
            // window is shown again only with overlay permission and both service references set.
            RecordState.hasProjectionPermission = false;
            ToastLess.$("录屏需要先允许屏幕录制权限！");
            if ( FloatPermissionHelper.hasFloatPermission(activity) &&
                    recordService != null &&
                    SuperRecordApplication.recordService != null){ //若开有悬浮窗
                  SuperRecordApplication.recordService.showRecordWindow();
            }
        }else {
            // Stored so later startRecord and requestRecordStart calls reuse this grant instead of
            // prompting again.
            this.resultCode = resultCode;
            this.resultData = resultIntent;
            RecordState.hasProjectionPermission = true;
            //是存储或音频权限被禁止情况; only a recording (701) needs audio, a screenshot (700) does not
            if (PermissionUtils.isPermissionDenied(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || (requestCode != 700 && PermissionUtils.isPermissionDenied(activity, Manifest.permission.RECORD_AUDIO))) {
            } else {
                // A screenshot is captured at once, while a recording only posts event 100 here
                // and is not started.
                if (requestCode == 700) {
                    startProjection();
                } else if (requestCode == 701) {
                    EventBus.getInstance().post(100);
                }
            }
        }
        EventBus.getInstance().post(1543); // 提示录屏已进行过权限请求
    }

    /**
     * 开始录制视频
     */
    public void startRecord() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ToastLess.$("暂不支持该手机，请更换设备！");
            return;
        }
        // The threshold is 1024 * 500 * 1024 = 524,288,000; on shortfall event 274 is posted and
        // nothing is requested.
        if (!DisplayUtil.hasEnoughSpace(activity, 1024 * 500 * 1024)) {//剩余存储空间不足
            EventBus.getInstance().post(274);
            return;
        }
        // With a stored grant only storage and audio are requested; otherwise the projection grant
        // is asked for first with code 701.
        if (resultCode != Activity.RESULT_CANCELED && resultData != null) {
            requestRecordPermissions();
        } else {
            // 结果在 onActivityResult 中处理
            requestProjection(701);
        }
    }

    /**
     * 停止录屏
     */
    public void stopRecord() {
        // Below 5000 of elapsed time the stop is refused with a toast, so the recording keeps
        // running.
        if (!isDurationEnough()) {
            return;
        }
        recordService.stopRecord();
    }

    /**
     * 判断录屏的时间是否够5秒以上
     */
    public boolean isDurationEnough() {
        if (recordService.getElapsedTime() < 5000L) {
            ToastLess.$("您录制的时间过短，！");
            return false;
        } else {
            return true;
        }
    }

    /**
     * 暂停录屏
     */
    public void pauseRecord() {
        if (!isDurationEnough()) {
            return;
        }
        // Pausing has the same minimum as stopping; resumeRecord has no such check.
        recordService.pauseRecord();
    }

    /**
     * 恢复暂停
     */
    public void resumeRecord() {
        recordService.resumeRecord();
    }

    /**
     * 释放录屏实例资源
     */
    public void release() {
        // Nulling serviceConnection makes a second release skip the unbind; clearing instance lets
        // the next getInstance build a new helper and bind again.
        if (serviceConnection != null) {
            activity.unbindService(serviceConnection);
            serviceConnection = null;
        }
        activity = null;
        recordService = null;
        instance = null;
    }

}
