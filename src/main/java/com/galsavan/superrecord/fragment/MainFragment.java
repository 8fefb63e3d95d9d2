/*
 * Drives the main recording screen. It copies the stored voice and quality settings and the shared
 * RecordState flags into toggle views. It switches between idle, recording, paused and stopped
 * layouts according to RecordStatus. User actions are posted to EventBus as integer codes. Codes
 * arriving on the same bus (subscribed in initData, unsubscribed in onDetach) update views through
 * onRecordEvent. While recording, a java.util.Timer ticking every 100 ms recomputes the elapsed
 * time on the main thread; it is stopped in onStop, onDetach and by the stop events.
 */
package com.galsavan.superrecord.fragment;

import android.Manifest;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.jayfeng.lesscode.core.ToastLess;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.galsavan.superrecord.R;
import com.galsavan.superrecord.activity.H5WebActivity;
import com.galsavan.superrecord.base.BaseFragment;
import com.galsavan.superrecord.data.UserPrefs;
import com.galsavan.superrecord.dialog.BottomDialog;
import com.galsavan.superrecord.dialog.PermissionDialog;
import com.galsavan.superrecord.importer.FloatPermissionHelper;
import com.galsavan.superrecord.importer.FloatWindowManager;
import com.galsavan.superrecord.util.EventBus;
import com.galsavan.superrecord.util.PermissionUtils;
import com.galsavan.superrecord.util.RecordState;
import com.galsavan.superrecord.util.RecordStatus;
import com.galsavan.superrecord.util.TimeFormatUtil;
import com.galsavan.superrecord.util.TimeUtils;
import com.jayfeng.lesscode.core.NetworkLess;

import java.util.Timer;
import java.util.TimerTask;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Main recording screen: mirrors RecordStatus and RecordState, reacts to integer bus events, and
 * blocks orientation, quality and voice changes while a recording runs or is paused.
 */
public class MainFragment extends BaseFragment {

    @BindView(R.id.linear_recording)
    RelativeLayout linearRecording;
    @BindView(R.id.tv_luping)
    TextView tvRecordTime;
    @BindView(R.id.screen_linear)
    LinearLayout orientationLinear;
    @BindView(R.id.screen_orientation)
    TextView orientationText;
    @BindView(R.id.param_linear)
    LinearLayout paramLinear;
    @BindView(R.id.record_param)
    TextView paramText;
    @BindView(R.id.start_text)
    TextView startText;
    @BindView(R.id.rl_record_control)
    RelativeLayout linearControl;
    @BindView(R.id.float_switch)
    ImageView floatSwitch;
    @BindView(R.id.voice_state)
    ImageView recordVoice;
    @BindView(R.id.anchor_state)
    ImageView recordAnchor;
    @BindView(R.id.help_img)
    TextView helpImage;
    @BindView(R.id.tv_luping_dot)
    ImageView tvRecordDot;
    /**
     * Duration of each fade of the dot. At 0 each alpha change is instant, so the dot switches on
     * or off with every tick.
     */
    long blinkDuration = 0;
    /**
     * Tells tickTimer whether the next animation fades out; it flips after every tick.
     */
    boolean dotShown = false;
    private RxPermissions permissionHelper;
    /**
     * Kept so that onDetach can unsubscribe from the bus.
     */
    private Subscription subscription;
    /**
     * A cancelled Timer cannot be scheduled again, so startTimer always creates a fresh one here.
     */
    private Timer timer;
    /**
     * Elapsed recording time in milliseconds. It is recomputed from RecordState on each tick and
     * set to 0 by resetRecordingUi.
     */
    private long recordDuration;


    @Override
    public int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    public void initData(final Bundle savedState) {
        //订阅事件总线
        subscription = EventBus.getInstance().toObservable(Integer.class).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer eventType) {
                onRecordEvent(eventType);
            }
        });

        permissionHelper = new RxPermissions(getActivity());
        //判断是否打开悬浮球
        if (FloatPermissionHelper.hasFloatPermission(getActivity()) && RecordState.floatWindowEnabled) {
            floatSwitch.setSelected(true);
        } else {
            floatSwitch.setSelected(false);
        }

        floatSwitch.setOnClickListener(v ->
                toggleFloatWindow(v));


        //声音的控制
        if (UserPrefs.isVoiceEnabled(context)) {
            RecordState.voiceSetting = true;
            recordVoice.setSelected(true);
        } else {
            RecordState.voiceSetting = false;
            recordVoice.setSelected(false);
        }

        int quality = UserPrefs.getVideoQuality(getActivity());
        // Codes 1 to 3 are the values written by selectSd, selectHd and selectUltraHd.
        switch (quality) {
            case 1: {
                paramText.setText("标清480P");
                break;
            }
            case 2: {
                paramText.setText("高清720P");
                break;
            }
            case 3: {
                paramText.setText("超清1080P");
                break;
            }
        }

        //声音控制
        recordVoice.setOnClickListener(view ->
                toggleVoice(view));

        // Orientation is not read from preferences; the label reflects whatever
        // RecordState.isPortrait currently holds.
        if (RecordState.isPortrait) {
            orientationText.setText("竖屏录制");
        } else {
            orientationText.setText("横屏录制");
        }


    }

    //切换声音状态
    private void toggleVoice(View view) {
        // Only the idle state allows the switch. Any status other than idle shows the toast and
        // leaves the setting unchanged.
        if (!RecordStatus.isIdle()) {
            ToastLess.$("正在录屏中，无法切换录音状态！");
            return;
        }

        // Without microphone permission the dialog is shown instead. The toggle happens later, in
        // onAudioPermissionResult, if permission is granted.
        if (PermissionUtils.lacksPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            showAudioPermissionDialog();
        } else {
            String content = "";
            // UserPrefs is not written here, so initData restores the stored value next time.
            if (recordVoice.isSelected()) {
                RecordState.voiceSetting = false;
                recordVoice.setSelected(false);
                content = "声音已关闭";
            } else {
                RecordState.voiceSetting = true;
                recordVoice.setSelected(true);
                content = "声音已开启";
            }
            ToastLess.$(content);
        }
    }

    @OnClick({R.id.rl_record_control, R.id.linear_recording, R.id.screen_linear, R.id.param_linear, R.id.anchor_state, R.id.help_img})
    public void onClick(View v) {
        // Rapid repeat taps are dropped before any branch runs.
        if (TimeUtils.isFastClick()) return;
        switch (v.getId()) {
            case R.id.rl_record_control: {
                // Only requests a start. The views change when an event such as 101 comes back
                // through onRecordEvent.
                EventBus.getInstance().post(100);
                break;
            }
            case R.id.linear_recording: {
                // After posting 102 the controls are redrawn from RecordStatus right away instead
                // of waiting for a reply event.
                EventBus.getInstance().post(102);
                updateRecordControls();
                break;
            }
            case R.id.screen_linear: {
                // Both states block the dialog; any other status opens it.
                if (RecordStatus.isRecording() || RecordStatus.isPaused()) {
                    ToastLess.$("正在录屏中，禁止切换录屏方向！");
                } else {
                    showScreenDialog();
                }
                break;
            }
            case R.id.param_linear: {
                if (RecordStatus.isRecording() || RecordStatus.isPaused()) {
                    ToastLess.$("正在录屏中，禁止切换录屏参数！");
                } else {
                    showParamDialog();
                }
                break;
            }
            case R.id.anchor_state: {
                // The start and pause floating windows are both hidden before the camera toggles.
                FloatWindowManager.hideStartRecordWindow(context);
                FloatWindowManager.hidePauseRecordWindow(context);
                toggleCamera();
                break;
            }
            case R.id.help_img:
                if (!NetworkLess.$online()) {
                    ToastLess.$("请检查网络状态！");
                }
                H5WebActivity.start(getActivity(), "帮助与反馈", "http://recorder.example/html/using.html");
                break;
        }
    }


    /**
     * 切换摄像头开关
     */
    private void toggleCamera() {
        // Turning off needs no permission; turning on checks camera permission, then overlay
        // permission, and a missing one stops the toggle with anchorEnabled unchanged.
        if (recordAnchor.isSelected()) {
            recordAnchor.setSelected(false);
            RecordState.anchorEnabled = false;

            // 368 also comes back through onRecordEvent, which re-selects recordAnchor from
            // RecordState.anchorEnabled.
            EventBus.getInstance().post(368);

        } else{
            if (!PermissionUtils.hasCameraPermission()) {
                showCameraPermissionDialog();
            } else {

                if (!FloatPermissionHelper.hasFloatPermission(getActivity())) {
                    // Both callbacks are null, so nothing here resumes the toggle after permission
                    // is granted; the user has to tap again.
                    FloatPermissionHelper.showPermissionPrompt(getActivity(), null, null);
                } else{
                    recordAnchor.setSelected(true);
                    RecordState.anchorEnabled = true;

                    EventBus.getInstance().post(368);
                }

            }


        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // A paused recording does not restart the timer. Its ticks would update nothing anyway,
        // because each tick checks isRecording.
        if (RecordStatus.isRecording()) {
            startTimer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (FloatPermissionHelper.hasFloatPermission(getActivity()) && RecordState.floatWindowEnabled) {
            floatSwitch.setSelected(true);
        } else {
            floatSwitch.setSelected(false);
        }

        // Views are rebuilt from RecordStatus on every resume; the timer restarted in onStart
        // fills in the time.
        updateRecordControls();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops ticks while the fragment is not visible; onStart creates a new Timer when
        // recording.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Recording shows the time and the dot, paused hides only the dot, and any other status shows
     * the start controls. The time text is not set here; ticks or showStoppedState fill it in.
     */
    private void updateRecordControls() {
        if (RecordStatus.isRecording()) {
            linearControl.setVisibility(View.GONE);
            startText.setVisibility(View.GONE);
            linearRecording.setVisibility(View.VISIBLE);
            tvRecordDot.setVisibility(View.VISIBLE);
            tvRecordTime.setVisibility(View.VISIBLE);
            return;
        }

        if (RecordStatus.isPaused()) {
            linearControl.setVisibility(View.GONE);
            startText.setVisibility(View.GONE);
            linearRecording.setVisibility(View.VISIBLE);
            tvRecordDot.setVisibility(View.GONE);
            tvRecordTime.setVisibility(View.VISIBLE);
            return;
        }

        linearControl.setVisibility(View.VISIBLE);
        startText.setVisibility(View.VISIBLE);
        linearRecording.setVisibility(View.GONE);
        tvRecordDot.setVisibility(View.GONE);
        tvRecordTime.setVisibility(View.GONE);
    }


    /**
     * 录屏回调
     */
    private void onRecordEvent(Integer eventType) {
        // 101 starts the timer UI, 103 resets to zero, 304 resumes ticking without touching views,
        // 305 freezes on RecordState.recordedDuration; other codes are ignored.
        switch (eventType) {
            case 101: {
                showRecordingUi();
                break;
            }
            case 103: {
                resetRecordingUi();
                break;
            }
            case 304: {
                onRecordResumed();
                break;
            }
            case 305: {
                showStoppedState();
                break;
            }

            // 288 clears both the switch and the shared flag.
            case 288: {
                floatSwitch.setSelected(false);
                RecordState.floatWindowEnabled = false;
                break;
            }

            // 518 only turns the switch on and leaves RecordState.floatWindowEnabled as it is.
            case 518: {
                floatSwitch.setSelected(true);
                break;
            }

            // 260 deselects the camera icon without changing RecordState.anchorEnabled.
            case 260: {
                recordAnchor.setSelected(false);
                break;
            }

            // Syncs the icon from the shared flag, whichever code posted 368.
            case 368: {
                if (RecordState.anchorEnabled) {
                    recordAnchor.setSelected(true);
                } else {
                    recordAnchor.setSelected(false);
                }
                break;
            }
        }
    }

    /**
     * Only ticking restarts. The first tick makes the dot visible again, undoing the paused
     * layout.
     */
    private void onRecordResumed() {
        startTimer();
    }

    /**
     * 显示录屏计时界面
     */
    private void showRecordingUi() {
        startTimer();
        linearControl.setVisibility(View.GONE);
        startText.setVisibility(View.GONE);
        linearRecording.setVisibility(View.VISIBLE);
        tvRecordDot.setVisibility(View.VISIBLE);
        tvRecordTime.setVisibility(View.VISIBLE);
    }

    /**
     * 停止录屏时，重置界面
     */
    private void resetRecordingUi() {
        // The time view is hidden, not cleared, so its old text stays until the next tick or stop
        // event overwrites it.
        if (timer != null) timer.cancel();
        recordDuration = 0;
        linearControl.setVisibility(View.VISIBLE);
        startText.setVisibility(View.VISIBLE);
        linearRecording.setVisibility(View.GONE);
        tvRecordDot.setVisibility(View.GONE);
        tvRecordTime.setVisibility(View.GONE);
    }

    /**
     * 显示停止的文案和时长
     */
    private void showStoppedState() {
        if (timer != null) timer.cancel();

        // recordedDuration is in milliseconds and formatDuration receives whole seconds, so 65,900
        // ms becomes 65 because integer division drops the remainder.
        String recordText = TimeFormatUtil.formatDuration(RecordState.recordedDuration / 1000);
        linearControl.setVisibility(View.GONE);
        startText.setVisibility(View.GONE);
        linearRecording.setVisibility(View.VISIBLE);
        tvRecordDot.setVisibility(View.GONE);
        tvRecordTime.setText(recordText);
        tvRecordTime.setVisibility(View.VISIBLE);
    }

    /**
     * 开启计时器
     */
    private void startTimer() {
        // Any running timer is cancelled first, so repeated start or resume events never leave two
        // timers ticking.
        if (timer != null) timer.cancel();

        timer = new Timer();
        TimerTask timerTask = new TimerTask() {

            //执行主界面事件
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so view updates are posted to
                // the main looper, with a new Handler for each tick.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Checked on the main thread when the tick runs, so ticks queued before a
                    // pause or stop leave the display alone.
                    if (RecordStatus.isRecording()) {
                        // Example: recordStartTime 50,000 ms, now 62,500 ms, recordedDuration 30,000
                        // ms gives 42,500 ms, shown as 42 seconds.
                        recordDuration = SystemClock.elapsedRealtime() - RecordState.recordStartTime + RecordState.recordedDuration;
                        tickTimer();
                    }
                });
            }
        };
        // Delay 0 and period 100 ms: the first tick is queued at once, and the text refreshes ten
        // times a second while the shown value changes once a second.
        timer.schedule(timerTask, 0, 100);
    }

    /**
     * timer刷新
     */
    private void tickTimer() {
        // Set visible on every tick, which also restores the dot after the paused or stopped
        // layout hid it.
        tvRecordDot.setVisibility(View.VISIBLE);
        String recordText = TimeFormatUtil.formatDuration(recordDuration / 1000);
        tvRecordTime.setText(recordText);
        // With the 100 ms period the dot alternates each tick: faded out on one, back in on the
        // next.
        if (dotShown) {
            tvRecordDot.animate()
                    .alpha(0.0f)
                    .setDuration(blinkDuration)
                    .start();
        } else {
            tvRecordDot.animate()
                    .alpha(1.0f)
                    .setDuration(blinkDuration)
                    .start();
        }
        dotShown = !dotShown;
    }


    /**
     * 横竖屏选择弹窗
     */
    private void showScreenDialog() {
        BottomDialog.BottomDialogBuilder builder = new BottomDialog
                .BottomDialogBuilder(getActivity());
        builder.setLayoutId(R.layout.layout_bottom_screen);
        final BottomDialog dialog = builder.build();
        dialog.showDialog();
        View view = dialog.getContentView();
        RelativeLayout horizontalLinear = view.findViewById(R.id.horizontal_relative);
        RelativeLayout verticalLinear = view.findViewById(R.id.vertical_relative);
        TextView horizontalText = view.findViewById(R.id.horizontal_text);
        TextView verticalText = view.findViewById(R.id.vertical_text);
        // While portrait, horizontalText is highlighted. The horizontal row's click goes to
        // selectPortrait and the vertical row's click goes to selectLandscape.
        if (RecordState.isPortrait) {
            horizontalText.setTextColor(getActivity().getResources()
                    .getColor(R.color.colorAccent));
        } else {
            verticalText.setTextColor(getActivity().getResources()
                    .getColor(R.color.colorAccent));
        }

        horizontalLinear.setOnClickListener(v ->
                selectPortrait(horizontalText, dialog, v));
        verticalLinear.setOnClickListener(v ->
                selectLandscape(verticalText, dialog, v));
    }

    /**
     * 选择横屏幕
     */
    private void selectLandscape(TextView selectedText, final BottomDialog dialog, View v) {
        orientationText.setText("横屏录制");
        // Only the shared flag and the label change. Nothing is stored in UserPrefs, unlike the
        // quality choice.
        RecordState.isPortrait = false;
        selectedText.setTextColor(getActivity().getResources().getColor(R.color.colorAccent));
        dialog.dismissDialog();
    }

    /**
     * 选择竖屏
     */
    private void selectPortrait(TextView selectedText, final BottomDialog dialog, View v) {
        orientationText.setText("竖屏录制");
        RecordState.isPortrait = true;
        selectedText.setTextColor(getActivity().getResources().getColor(R.color.colorAccent));
        dialog.dismissDialog();
    }

    /**
     * 录屏参数弹窗
     */
    private void showParamDialog() {
        BottomDialog.BottomDialogBuilder builder = new BottomDialog
                .BottomDialogBuilder(getActivity());
        builder.setLayoutId(R.layout.layout_bottom_param);
        final BottomDialog dialog = builder.build();
        dialog.showDialog();
        View view = dialog.getContentView();
        TextView normalText = view.findViewById(R.id.normal_text);
        TextView betterText = view.findViewById(R.id.better_text);
        TextView superText = view.findViewById(R.id.super_text);

        // Unknown quality values highlight the first option here, while initData leaves the label
        // untouched.
        int quality = UserPrefs.getVideoQuality(getActivity());
        switch (quality) {
            case 1: {
                normalText.setTextColor(Color.parseColor("#FF2062D4"));
                break;
            }
            case 2: {
                betterText.setTextColor(Color.parseColor("#FF2062D4"));
                break;
            }
            case 3: {
                superText.setTextColor(Color.parseColor("#FF2062D4"));
                break;
            }
            default:
                normalText.setTextColor(Color.parseColor("#FF2062D4"));
                break;
        }

        // Each option saves its code, updates the label and dismisses the dialog.
        normalText.setOnClickListener(v ->
                selectSd(dialog, v));
        betterText.setOnClickListener(v ->
                selectHd(dialog, v));

        superText.setOnClickListener(v ->
                selectUltraHd(dialog, v));
    }

    /**
     * 选择标清
     */
    private void selectSd(final BottomDialog dialog, View v) {
        // Stored immediately; this code is what initData and showParamDialog read back.
        UserPrefs.saveVideoQuality(getActivity(), 1);
        paramText.setText("标清480P");
        dialog.dismissDialog();
    }

    /**
     * 选择高清
     */
    private void selectHd(final BottomDialog dialog, View v) {
        // Code 2 matches the case 2 label in initData and the betterText highlight in
        // showParamDialog.
        UserPrefs.saveVideoQuality(getActivity(), 2);
        paramText.setText("高清720P");
        dialog.dismissDialog();
    }

    /**
     * 选择超清
     */
    private void selectUltraHd(final BottomDialog dialog, View v) {
        // Code 3 matches the case 3 label in initData and the superText highlight.
        UserPrefs.saveVideoQuality(getActivity(), 3);
        paramText.setText("超清1080P");
        dialog.dismissDialog();
    }

    /**
     * 显示录屏需要的麦克风录音权限
     */
    private void showAudioPermissionDialog() {
        final PermissionDialog dialog = new PermissionDialog(getActivity());
        dialog.setTitleText("超级录屏大师需要的权限");
        dialog.setContentText("录屏需要的录音权限（麦克风权限）");
        // Camera, record and strong sections are hidden, leaving only the voice option and close.
        dialog.setCameraHidden(true);
        dialog.setRecordHidden(true);
        dialog.setStrongHidden(true);
        dialog.setVoiceClickListener(v ->
                requestAudioPermission(dialog, v));

        dialog.setCloseClickListener(v ->
                denyAudioPermission(dialog, v));
        dialog.show();
    }

    /**
     * 需要需要麦克风的权限
     */
    private void requestAudioPermission(final PermissionDialog dialog, View v) {
        // RxPermissions shows the system prompt; the result arrives in onAudioPermissionResult as
        // true only if granted.
        permissionHelper.request(Manifest.permission.RECORD_AUDIO)
                .subscribe(granted -> onAudioPermissionResult(dialog, granted));//会弹出对应的权限请求
    }

    private void onAudioPermissionResult(PermissionDialog dialog, Boolean granted) throws Exception {
        String content = "";
        // On grant it flips the voice toggle as toggleVoice does, without checking RecordStatus
        // again. On denial the dialog stays open for another try.
        if (granted) {
            dialog.dismiss();
            if (recordVoice.isSelected()) {
                RecordState.voiceSetting = false;
                recordVoice.setSelected(false);
                content = "声音已关闭";
            } else {
                RecordState.voiceSetting = true;
                recordVoice.setSelected(true);
                content = "声音已开启";
            }
        } else {
            content = "麦克风权限已禁止，录音功能无法正常运作";
        }
        ToastLess.$(content);
    }

    /**
     * 禁止麦克风权限
     */
    private static void denyAudioPermission(final PermissionDialog dialog, View v) {
        // Dismisses without asking for permission; the voice setting stays as it was.
        dialog.dismiss();
        ToastLess.$("麦克风权限已禁止，录音功能无法正常运作");
    }

    /**
     * 摄像机弹框
     */
    private void showCameraPermissionDialog() {
        PermissionDialog dialog = new PermissionDialog(getActivity());
        dialog.setTitleText("超级录屏大师需要的权限");
        dialog.setContentText("录屏需要的摄像头权限");
        // Voice, record and strong sections are hidden, leaving only the camera option and close.
        dialog.setVoiceHidden(true);
        dialog.setRecordHidden(true);
        dialog.setStrongHidden(true);

        dialog.setCameraClickListener(v ->
                requestCameraPermission(dialog, v));
        dialog.setCloseClickListener(v ->
                denyCameraPermission(dialog, v));
        dialog.show();
    }

    /**
     * 请求摄像头权限
     */
    private void requestCameraPermission(final PermissionDialog dialog, View v) {
        // The result goes to onCameraPermissionResult; the dialog stays open until it arrives.
        permissionHelper.request(Manifest.permission.CAMERA)
                .subscribe(granted -> onCameraPermissionResult(dialog, granted));
    }

    /**
     * 请求摄像头权限是否授权的回调判断
     */
    private void onCameraPermissionResult(PermissionDialog dialog, Boolean granted) throws Exception {
        // On grant the camera is turned on here directly, without the overlay permission check
        // made in toggleCamera.
        if (granted) {
            recordAnchor.setSelected(true);
            RecordState.anchorEnabled = true;

            EventBus.getInstance().post(368);
            // The dialog closes only on grant, after 368 is posted so that listeners see the new
            // flag.
            dialog.dismiss();

        } else {
            ToastLess.$("摄像头权限已禁止，暂时无法使用摄像头！");
        }
    }

    /**
     * 摄像头禁止
     */
    private static void denyCameraPermission(PermissionDialog dialog, View v) {
        // Dismisses without asking; RecordState.anchorEnabled and the icon stay as they were.
        dialog.dismiss();
        ToastLess.$("摄像头权限已禁止，暂时无法使用摄像头！");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Releasing both the timer and the subscription here means no further ticks or bus events
        // reach this fragment's views after detach.
        if (timer != null) timer.cancel();

        if (subscription != null) subscription.unsubscribe();
    }

    /**
     * 打开悬浮球
     */
    private void toggleFloatWindow(View v) {
        // Guarded separately because this listener is set in code, not through the @OnClick method
        // that has its own check.
        if (TimeUtils.isFastClick()) return;
        // Without overlay permission it only asks for it; the switch and floatWindowEnabled stay
        // unchanged.
        if (!FloatPermissionHelper.hasFloatPermission(getActivity())) {
            FloatPermissionHelper.showPermissionPrompt(getActivity(), null, null);
            return;
        }
        if (floatSwitch.isSelected()) {
            floatSwitch.setSelected(false);
            // Turning off hides all four floating windows and clears the flag. Turning on shows
            // only the mini control window.
            FloatWindowManager.hideStartRecordWindow(getActivity());
            FloatWindowManager.hidePauseRecordWindow(getActivity());
            FloatWindowManager.hideStorageWindow(getActivity());
            FloatWindowManager.hideMiniControlWindow(getActivity());
            RecordState.floatWindowEnabled = false;
        } else {
            floatSwitch.setSelected(true);
            RecordState.floatWindowEnabled = true;
            FloatWindowManager.showMiniControlWindow(getActivity());
        }
    }

}
