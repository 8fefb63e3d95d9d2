/*
 * Drives the app's float ball, its start and pause menus, the recording service's notification
 * buttons and its low-storage branches under Robolectric, with Host acting as the device. setUp
 * grants overlay, storage, audio and camera permissions, reports 1024 MiB free, lists
 * RecordVideoService as running, binds both services and starts MainActivity, so each test begins
 * with the ball showing and nothing recording. The helpers turn user actions into events: tapBall
 * sends a touch to the ball, tap waits out the debounce and clicks, answerConsent plays the
 * system's capture prompt, and storageCheck runs the service's timer task once on the test thread.
 * Time moves through Host.idle on the main looper's clock, and tearDown cancels the service's real
 * Timer.
 */
package com.galsavan.superrecord;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.galsavan.superrecord.activity.MainActivity;
import com.galsavan.superrecord.activity.RecordPermissionActivity;
import com.galsavan.superrecord.activity.SettingActivity;
import com.galsavan.superrecord.dialog.BaseMaterialDialog;
import com.galsavan.superrecord.dialog.PermissionDialog;
import com.galsavan.superrecord.service.RecordVideoService;
import com.galsavan.superrecord.util.RecordState;
import com.galsavan.superrecord.util.RecordStatus;
import com.galsavan.superrecord.view.CameraFloatWindow;
import com.galsavan.superrecord.view.MiniControlFloatWindow;
import com.galsavan.superrecord.view.PauseRecordFloatWindow;
import com.galsavan.superrecord.view.StartRecordFloatWindow;
import com.galsavan.superrecord.view.StorageFloatWindow;
import com.galsavan.superrecord.view.ToastWindowView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.TimerTask;

import static com.galsavan.superrecord.Host.idle;
import static com.galsavan.superrecord.Host.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The float ball and its menus, the notification buttons and the low-storage branches. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
    private Application app;
    private RecordVideoService videoService;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.reset();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // 1024 MiB keeps starts clear of the low-storage branches; the tests below reach those by
        // lowering free space to 499, 150 or 50 MiB.
        freeSpaceMiB(1024);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, RecordVideoService.class);
        // Lists the recording service among the activity manager's running services, so a check
        // made through ActivityManager finds it up.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        // bindService calls from the app connect to these instances; the recording one is kept for
        // its elapsed time, notification and timer fields.
        videoService = Host.bindServices();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Lets work posted during setup run, such as adding the ball, which the first test expects
        // at once.
        idle(100);
    }

    @After
    public void tearDown() {
        // The service's storage check runs on a real Timer thread.
        Host.stopTimers(videoService);
    }

    @Test
    public void floatSwitchesShowAndHideTheBallAndItsMenus() {
        // The ball is up from setup because Host.reset turns floatWindowEnabled on and overlays
        // are allowed.
        assertNotNull(window(MiniControlFloatWindow.class));
        tap(main.findViewById(R.id.float_switch));
        assertNull(window(MiniControlFloatWindow.class));
        assertFalse(RecordState.floatWindowEnabled);
        tap(main.findViewById(R.id.float_switch));
        assertNotNull(window(MiniControlFloatWindow.class));
        tapBall();
        assertNotNull(window(StartRecordFloatWindow.class));
        // Turning the switch off while the start menu is open removes both the menu and the ball.
        tap(main.findViewById(R.id.float_switch));
        assertNull(window(StartRecordFloatWindow.class));
        assertNull(window(MiniControlFloatWindow.class));

        // The checkbox starts unselected because the main switch has just turned
        // floatWindowEnabled off; tapping it turns the flag and the ball on, then off.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View cb = settings.findViewById(R.id.cb_float);
        assertFalse(cb.isSelected());
        tap(cb);
        assertTrue(RecordState.floatWindowEnabled);
        assertNotNull(window(MiniControlFloatWindow.class));
        tap(cb);
        assertFalse(RecordState.floatWindowEnabled);
        assertNull(window(MiniControlFloatWindow.class));
    }

    @Test
    public void startMenuButtonsReachTheirActions() throws Exception {
        // camera on / off (368)
        tapBall();
        tap(menu(StartRecordFloatWindow.class, R.id.tv_anchor));
        assertTrue(RecordState.anchorEnabled);
        assertNotNull(window(CameraFloatWindow.class));
        tapBall();
        // Each choice starts from a fresh tapBall, which reopens the start menu.
        tap(menu(StartRecordFloatWindow.class, R.id.tv_anchor_off));
        assertNull(window(CameraFloatWindow.class));
        // close the ball (352 closes the menu, 288 switches off)
        tapBall();
        tap(menu(StartRecordFloatWindow.class, R.id.tv_hint));
        assertNull(window(StartRecordFloatWindow.class));
        assertNull(window(MiniControlFloatWindow.class));
        assertFalse(main.findViewById(R.id.float_switch).isSelected());
        assertFalse(RecordState.floatWindowEnabled);
        // screenshot (336) without a saved consent asks for it (request 700); a refusal brings the ball back
        tap(main.findViewById(R.id.float_switch));
        tapBall();
        tap(menu(StartRecordFloatWindow.class, R.id.tv_capture));
        assertNull(window(StartRecordFloatWindow.class));
        assertNull(window(MiniControlFloatWindow.class));
        // The screenshot choice hides the menu and the ball and starts RecordPermissionActivity
        // with request 700; refusing there brings the ball back and leaves hasProjectionPermission
        // false.
        answerConsent(700, false);
        assertNotNull(window(MiniControlFloatWindow.class));
        assertFalse(RecordState.hasProjectionPermission);
        // start (100): permission dialog, consent, countdown, recording
        startRecording();
        assertTrue(RecordStatus.isRecording());
    }

    @Test
    public void pauseMenuButtonsPauseResumeAndStop() throws Exception {
        startRecording();
        assertEquals(View.VISIBLE, window(MiniControlFloatWindow.class).findViewById(R.id.view_timer).getVisibility());
        idle(6000);
        // The 250 ms tolerance absorbs the 100 and 600 ms idles around taps, which may fall
        // between when the service and the chronometer began counting.
        assertEquals(videoService.getElapsedTime(), ballMs(), 250);
        tapBall();
        tap(menu(PauseRecordFloatWindow.class, R.id.tv_pause));
        assertTrue(RecordStatus.isPaused());
        idle(2000);
        long d = RecordState.recordedDuration;
        assertTrue(d >= 6000);
        // While paused the chronometer shows recordedDuration as mm:ss; for example, d = 6300
        // gives 6300 / 60000 = 0 and 6300 / 1000 % 60 = 6, so "00:06".
        assertEquals(String.format("%02d:%02d", d / 60000, d / 1000 % 60),
                ((Chronometer) window(MiniControlFloatWindow.class).findViewById(R.id.view_timer)).getText().toString());
        tapBall();
        // Once paused, the reopened menu offers resume.
        assertEquals(View.VISIBLE, window(PauseRecordFloatWindow.class).findViewById(R.id.tv_resume).getVisibility());
        tap(menu(PauseRecordFloatWindow.class, R.id.tv_resume));
        assertTrue(RecordStatus.isRecording());
        idle(3000);
        assertEquals(videoService.getElapsedTime(), ballMs(), 250);
        tapBall();
        tap(menu(PauseRecordFloatWindow.class, R.id.tv_stop));
        assertTrue(RecordStatus.isIdle());
        // Stopping shows a SweetAlertDialog and returns the ball to its idle controls.
        assertTrue(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertEquals(View.VISIBLE, window(MiniControlFloatWindow.class).findViewById(R.id.ll_control).getVisibility());
    }

    @Test
    public void aHiddenBallNoLongerFollowsTheRecording() throws Exception {
        MiniControlFloatWindow hidden = window(MiniControlFloatWindow.class);
        startRecording();
        // The ball taken before recording is replaced by a new window once recording starts.
        assertNotSame(hidden, window(MiniControlFloatWindow.class));
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.ll_control).getVisibility());
        // The old view keeps its idle layout, controls visible and timer invisible, so it got no
        // recording updates.
        assertEquals(View.INVISIBLE, hidden.findViewById(R.id.view_timer).getVisibility());
    }

    @Test
    public void notificationButtonsActOnlyWithTheToken() throws Exception {
        // Inflates the service's last foreground notification as the status bar would, so its
        // buttons can be read and clicked.
        View content = Host.notification(videoService);
        assertEquals(View.VISIBLE, content.findViewById(R.id.tv_notify_start).getVisibility());
        assertEquals(View.GONE, content.findViewById(R.id.tv_notify_pause).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.tv_notify_camera_close).getVisibility());
        // a forged broadcast is dropped
        app.sendBroadcast(new Intent("com.galsavan.superrecord.record_start").setPackage(app.getPackageName())
                .putExtra("action_token", "forged"));
        idle(1000);
        assertFalse(RecordState.pendingReturn);
        assertNull(ShadowDialog.getLatestDialog());
        // the notification's own button starts a recording (100): the permission dialog opens
        tap(content.findViewById(R.id.tv_notify_start));
        idle(1000);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionDialog);

        // Clears Robolectric's record of dialogs, so the earlier permission dialog is not taken as
        // the latest.
        ShadowDialog.reset();
        startRecording();
        idle(6000);
        // The notification is read again because its buttons change with the recording state.
        content = Host.notification(videoService);
        assertEquals(View.GONE, content.findViewById(R.id.tv_notify_start).getVisibility());
        tap(content.findViewById(R.id.tv_notify_pause));
        idle(1000);
        assertTrue(RecordStatus.isPaused());
        content = Host.notification(videoService);
        assertEquals(View.VISIBLE, content.findViewById(R.id.tv_notify_resume).getVisibility());
        // The camera_close button turns the camera on: anchorEnabled becomes true, the camera
        // window appears, and the notification then shows camera_open.
        tap(content.findViewById(R.id.tv_notify_camera_close));
        assertTrue(RecordState.anchorEnabled);
        assertNotNull(window(CameraFloatWindow.class));
        assertEquals(View.VISIBLE, Host.notification(videoService).findViewById(R.id.tv_notify_camera_open).getVisibility());
    }

    @Test
    public void startUnder500MiBWarnsInTheAppOrOverOtherApps() throws Exception {
        // 499 MiB is just under the 500 MiB in the test's name; starting from the app leaves it
        // idle and shows the storage dialog with not_enough_storage.
        freeSpaceMiB(499);
        startRecording();
        assertTrue(RecordStatus.isIdle());
        assertStorageDialog(R.string.not_enough_storage);

        ShadowDialog.getLatestDialog().dismiss();
        // Pausing and stopping the activity puts the app in the background, so the same start from
        // the ball's menu warns through a ToastWindowView overlay instead.
        controller.pause().stop();
        tapBall();
        tap(menu(StartRecordFloatWindow.class, R.id.tv_record));
        // The overlay arrives through work on a real thread, so waitFor alternates looper runs
        // with real sleeps until it shows.
        Host.waitFor(100, () -> window(ToastWindowView.class) != null);
        assertNotNull(window(ToastWindowView.class));
        assertTrue(RecordStatus.isIdle());
    }

    @Test
    public void under200MBWhileRecordingTheStorageWindowSaves() throws Exception {
        startRecording();
        idle(6000);
        freeSpaceMiB(150);
        storageCheck();
        // At 150 MiB with the ball on, the check shows StorageFloatWindow; its sure button closes
        // the window and stops the recording.
        tap(window(StorageFloatWindow.class).findViewById(R.id.bt_sure));
        assertNull(window(StorageFloatWindow.class));
        assertTrue(RecordStatus.isIdle());
    }

    @Test
    public void under200MBWithTheBallOffTheAppAsksToSave() throws Exception {
        startRecording();
        idle(6000);
        tap(main.findViewById(R.id.float_switch));
        freeSpaceMiB(150);
        storageCheck();
        assertNull(window(StorageFloatWindow.class));
        // With the ball off, no storage window appears; the app brings MainActivity forward and
        // shows storage_tip, and recording goes on until the dialog's right button.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Dialog tip = assertStorageDialog(R.string.storage_tip);
        assertTrue(RecordStatus.isRecording());
        tap(tip.findViewById(R.id.right_btn));
        assertTrue(RecordStatus.isIdle());
    }

    @Test
    public void under100MBRecordingStopsAfterTheWarning() throws Exception {
        startRecording();
        idle(6000);
        freeSpaceMiB(50);
        storageCheck();
        // At 50 MiB, cancel closes the window but the recording continues; the next check brings
        // MainActivity forward and stops it.
        tap(window(StorageFloatWindow.class).findViewById(R.id.bt_cancel));
        assertNull(window(StorageFloatWindow.class));
        assertNotNull(window(MiniControlFloatWindow.class));
        assertTrue(RecordStatus.isRecording());
        storageCheck();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(RecordStatus.isIdle());
    }

    // ---- host helpers ----

    /** Starts a recording from the ball's start menu; the user accepts every prompt. */
    private void startRecording() throws Exception {
        tapBall();
        tap(window(StartRecordFloatWindow.class).findViewById(R.id.tv_record));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's go_open_record button leads to the capture consent, request 701, which is
        // granted; idle(5000) then covers the countdown.
        tap(dialog.findViewById(R.id.go_open_record));
        answerConsent(701, true);
        idle(5000);
    }

    /** The system's screen-capture prompt, opened by RecordPermissionActivity for request, answers. */
    private void answerConsent(int request, boolean allow) {
        Intent next = shadowOf(app).getNextStartedActivity();
        // getNextStartedActivity pops the oldest queued start, so earlier starts must be consumed
        // or cleared before this check.
        assertEquals(RecordPermissionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(request, next.getIntExtra("request", 0));
        ActivityController<RecordPermissionActivity> consent = Host.consent(next, allow);
        // RecordPermissionActivity finishes itself once it has the answer.
        assertTrue(consent.get().isFinishing());
        consent.pause().stop().destroy();
        idle(100);
    }

    /** The app's storage dialog is up, with its title and the given message. */
    private Dialog assertStorageDialog(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Every storage warning checked here is a BaseMaterialDialog titled storage_lack, with
        // only the message varying.
        assertTrue(dialog instanceof BaseMaterialDialog && dialog.isShowing());
        assertEquals(app.getString(R.string.storage_lack), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        return dialog;
    }

    /** One run of the service's storage check, as its 10 s timer would run it. */
    private void storageCheck() throws Exception {
        // Clears queued starts, so any activity start read after the check is one the check made.
        shadowOf(app).clearNextStartedActivities();
        ((TimerTask) ReflectionHelpers.getField(videoService, "timerTask")).run();
        idle(100);
    }

    /** The time the ball's running chronometer counts, in ms. */
    private long ballMs() {
        Chronometer timer = window(MiniControlFloatWindow.class).findViewById(R.id.view_timer);
        // A chronometer shows elapsedRealtime minus its base, and Robolectric's clock moves with
        // looper idling.
        return SystemClock.elapsedRealtime() - timer.getBase();
    }

    private View menu(Class<? extends View> cls, int id) {
        return window(cls).findViewById(id);
    }

    private void freeSpaceMiB(int mib) {
        // Passes mib * 256 blocks as total, free and available; with 4096-byte blocks that is mib
        // MiB, for example 499 gives 127744 blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), mib * 256, mib * 256, mib * 256);
    }

    private void tapBall() {
        View ball = window(MiniControlFloatWindow.class);
        long t = SystemClock.uptimeMillis();
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A down and an up at the same point, 50 ms apart, read as a tap rather than a drag; the
        // idle lets the menu appear.
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(100);
    }

    /** A tap at least half a second after the last one, as the app's debounce wants. */
    private void tap(View v) {
        idle(600);
        // performClick returns true only when a click listener ran, so a view with no listener
        // fails here; the idle after it lets posted reactions run.
        assertTrue(v.performClick());
        idle(100);
    }
}
