package com.galsavan.superrecord;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galsavan.superrecord.activity.MainActivity;
import com.galsavan.superrecord.activity.RecordFinishActivity;
import com.galsavan.superrecord.activity.RecordPermissionActivity;
import com.galsavan.superrecord.bean.SavedRecording;
import com.galsavan.superrecord.data.VideoRecordUtils;
import com.galsavan.superrecord.dialog.BottomDialog;
import com.galsavan.superrecord.dialog.PermissionDialog;
import com.galsavan.superrecord.importer.FloatWindowManager;
import com.galsavan.superrecord.service.RecordVideoService;
import com.galsavan.superrecord.thread.ScreenRecorder;
import com.galsavan.superrecord.util.DisplayUtil;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.util.RecordState;
import com.galsavan.superrecord.util.RecordStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import static com.galsavan.superrecord.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Record the screen from the record tab: permissions and consent, countdown, recorder,
 * pause/resume segments, stop and save. Screen capture and the encoder are the device's: the host
 * answers the consent prompt with a projection token, and writes ffmpeg-made mp4s at the segment
 * paths the app chose, as the recorder would have.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private Application app;
    private RecordVideoService service;
    private MainActivity main;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.reset();
        // The device: permissions granted, 4 GiB free, any file on disk readable by the player.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        Host.knowFiles();
        service = Host.bindServices();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(600);
    }

    @After
    public void tearDown() {
        // The service's storage check and the record tab's clock run on real Timers.
        Host.stopTimers(service, ReflectionHelpers.getField(main, "mainFragment"));
        TimeZone.setDefault(zone);
    }

    @Test
    public void recordButtonStartsRecorderWithChosenPathSizeAndBitrate() throws Exception {
        click(R.id.param_linear);
        dialogView(R.id.super_text).performClick();
        assertEquals("超清1080P", text(R.id.record_param));
        click(R.id.screen_linear);
        dialogView(R.id.vertical_relative).performClick();
        assertEquals("横屏录制", text(R.id.screen_orientation));

        ShadowMediaRecorder recorder = shadowOf(startRecording());

        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertTrue(RecordStatus.isRecording());
        String path = recorder.getOutputPath();
        assertEquals(FileUtils.getVideoDir(), new File(path).getParent() + "/");
        assertTrue(path, new File(path).getName().matches("\\d{14}\\.mp4"));
        assertEquals(1280, recorder.getVideoWidth());
        int shortSide = 1280 * DisplayUtil.screenWidth / DisplayUtil.screenHeight;
        assertEquals(shortSide - shortSide % 2, recorder.getVideoHeight());
        assertEquals(5 * 1024 * 1024, recorder.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        // Voice is off by default: no microphone.
        assertNotEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        // 101 reached the record tab: it now shows the running timer instead of the start button.
        assertFalse(main.findViewById(R.id.rl_record_control).isShown());
        assertTrue(main.findViewById(R.id.linear_recording).isShown());
    }

    @Test
    public void pauseThenResumeMakesTwoSegments() throws Exception {
        MediaRecorder first = startRecording();
        String firstPath = RecordState.currentVideoPath;
        recordFor(6000);

        notification("record_pause");
        idle(100);
        assertTrue(RecordStatus.isPaused());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        List<SavedRecording> segments = ReflectionHelpers.getField(service, "records");
        assertEquals(1, segments.size());
        assertEquals(firstPath, segments.get(0).getFilePath());
        // The record tab freezes on the recorded time, and counts on from it after the resume.
        assertFalse(main.findViewById(R.id.tv_luping_dot).isShown());
        assertEquals("00:06", text(R.id.tv_luping));

        idle(1000);
        notification("record_resume");
        idle(2000);
        // The tab's clock ticks on a real Timer thread.
        Host.waitFor(0, () -> text(R.id.tv_luping).equals("00:08"));
        assertEquals("00:08", text(R.id.tv_luping));
        assertTrue(RecordStatus.isRecording());
        ShadowMediaRecorder second = shadowOf(recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, second.getState());
        assertEquals(RecordState.currentVideoPath, second.getOutputPath());
        assertNotEquals(firstPath, second.getOutputPath());
        assertEquals(new File(firstPath).getParent(), new File(second.getOutputPath()).getParent());
    }

    @Test
    public void stopAfterTwoSegmentsSavesOneMergedVideoAndOpensFinishScreen() throws Exception {
        File[] segments = twoSegments(true);
        File first = segments[0];
        File second = segments[1];

        click(R.id.linear_recording);
        Dialog saving = ShadowDialog.getLatestDialog();
        assertTrue(saving.isShowing());
        Intent finish = waitForStarted(RecordFinishActivity.class);

        File[] videos = new File(FileUtils.getVideoDir()).listFiles();
        assertEquals(1, videos.length);
        File merged = videos[0];
        assertFalse(first.exists() || second.exists());
        assertEquals(5000, Host.durationMs(merged), 300);
        List<SavedRecording> rows = VideoRecordUtils.queryAll();
        assertEquals(1, rows.size());
        assertEquals(merged.getPath(), rows.get(0).getFilePath());
        RecordFinishActivity screen = Robolectric.buildActivity(RecordFinishActivity.class, finish).setup().get();
        assertEquals("名称：" + merged.getName().replace(".mp4", ""),
                ((TextView) screen.findViewById(R.id.record_name)).getText().toString());
        // 400 closed the saving dialog; 103 put the start button back.
        assertFalse(saving.isShowing());
        assertTrue(RecordStatus.isIdle());
        assertTrue(main.findViewById(R.id.rl_record_control).isShown());
    }

    /** Segments the recorder left unusable can't be merged: each is kept as its own row, and no finish screen opens. */
    @Test
    public void failedMergeKeepsEachSegment() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        File[] segments = twoSegments(false);
        String first = segments[0].getPath();
        String second = segments[1].getPath();

        click(R.id.linear_recording);
        Dialog saving = ShadowDialog.getLatestDialog();
        Host.waitFor(50, () -> !saving.isShowing());

        assertFalse(saving.isShowing());
        List<SavedRecording> rows = VideoRecordUtils.queryAll();
        assertEquals(2, rows.size());
        assertEquals(new HashSet<>(Arrays.asList(first, second)),
                new HashSet<>(Arrays.asList(rows.get(0).getFilePath(), rows.get(1).getFilePath())));
        for (SavedRecording row : rows) {
            assertTrue(row.getRecordTime(), row.getDuration() >= 6000 && row.getDuration() < 8000);
            assertTrue(row.getRecordTime(), row.getRecordTime().matches("00:00:0[67]"));
        }
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(RecordFinishActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    /** One segment (stopped from the notification while paused) is saved as it is, without a merge. */
    @Test
    public void stopWhilePausedSavesTheOneSegment() throws Exception {
        startRecording();
        File segment = Host.video(new File(RecordState.currentVideoPath), 2, false);
        recordFor(6000);
        notification("record_pause");
        idle(1000);
        assertTrue(RecordStatus.isPaused());

        notification("record_stop");
        Intent finish = waitForStarted(RecordFinishActivity.class);

        assertEquals(1, new File(FileUtils.getVideoDir()).listFiles().length);
        List<SavedRecording> rows = VideoRecordUtils.queryAll();
        assertEquals(1, rows.size());
        assertEquals(segment.getPath(), rows.get(0).getFilePath());
        assertEquals(2000, rows.get(0).getDuration(), 100);
        assertEquals(rows.get(0).getId(), ((SavedRecording) finish.getParcelableExtra("model")).getId());
        assertTrue(RecordStatus.isIdle());
    }

    /** A new recording started while the stopped one's segments merge: the merged video is still saved, its segments deleted. */
    @Test
    public void newRecordingDuringMergeKeepsTheStoppedOne() throws Exception {
        File[] segments = twoSegments(true);
        File first = segments[0];
        File second = segments[1];

        notification("record_stop");
        Thread.sleep(1000);
        assertTrue(service.startRecord(true));
        waitForStarted(RecordFinishActivity.class);

        assertFalse(first.exists() || second.exists());
        List<SavedRecording> rows = VideoRecordUtils.queryAll();
        assertEquals(1, rows.size());
        assertEquals(5000, Host.durationMs(new File(rows.get(0).getFilePath())), 300);
    }

    /** A new recording started within the second a one-segment recording waits before its save: the stopped one is saved. */
    @Test
    public void newRecordingRightAfterStopSavesTheStoppedOne() throws Exception {
        startRecording();
        File segment = Host.video(new File(RecordState.currentVideoPath), 2, false);
        recordFor(6000);

        notification("record_stop");
        Thread.sleep(1000);
        assertTrue(service.startRecord(true));
        Intent finish = waitForStarted(RecordFinishActivity.class);

        List<SavedRecording> rows = VideoRecordUtils.queryAll();
        assertEquals(1, rows.size());
        assertEquals(segment.getPath(), rows.get(0).getFilePath());
        assertEquals(rows.get(0).getId(), ((SavedRecording) finish.getParcelableExtra("model")).getId());
    }

    /** The service, destroyed while recording, lets go of its notification receiver and its wake lock. */
    @Test
    public void destroyedServiceReleasesReceiverAndWakeLock() throws Exception {
        startRecording();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        service.onDestroy();

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.galsavan.superrecord.record_stop")));
    }

    /** The encoder recorder's file the retriever can't read: its row keeps no cover, and the recorder's thread ends without an error. */
    @Test
    public void recorderFileWithoutCoverEndsQuietly() throws Exception {
        startRecording();
        MediaProjection projection = ReflectionHelpers.getField(service, "mediaProjection");
        File file = new File(FileUtils.getVideoDir(), "20240101120000.mp4");
        SavedRecording row = new SavedRecording();
        row.setId("short");
        row.setFilePath(file.getPath());
        VideoRecordUtils.saveRecord(row);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()), new IllegalArgumentException("unreadable"));
        RecordState.currentVideoPath = file.getPath();

        ScreenRecorder recorder = new ScreenRecorder(320, 240, 2097152, 1, projection, file.getPath());
        recorder.requestStop();
        recorder.run();

        assertTrue(file.exists());
        assertNull(VideoRecordUtils.findByFilePath(file.getPath()).getThumbImg());
    }

    @Test
    public void stopUnderFiveSecondsIsRefused() throws Exception {
        MediaRecorder recorder = startRecording();
        idle(2000);

        click(R.id.linear_recording);
        idle(1500);

        assertEquals("您录制的时间过短，！", ShadowToast.getTextOfLatestToast());
        assertTrue(RecordStatus.isRecording());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        assertTrue(VideoRecordUtils.queryAll().isEmpty());
        assertTrue(main.findViewById(R.id.linear_recording).isShown());
    }

    /** Missing consent or microphone opens the permission dialog; it closes when all are held, then counts down. */
    @Test
    public void missingPermissionsOpenDialogThenCountdown() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.rl_record_control);
        PermissionDialog dialog = (PermissionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView voice = dialog.findViewById(R.id.go_open_voice);
        assertNotEquals("已开启", voice.getText().toString());
        assertEquals("已开启", ((TextView) dialog.findViewById(R.id.go_open_strong)).getText().toString());

        voice.performClick();
        answerPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("已开启", voice.getText().toString());
        assertTrue(dialog.isShowing()); // consent still missing

        dialog.findViewById(R.id.go_open_record).performClick();
        idle(100);
        consent();
        assertFalse(dialog.isShowing());
        assertTrue(RecordState.hasProjectionPermission);
        BottomDialog countdown = (BottomDialog) ShadowDialog.getLatestDialog();
        TextView number = countdown.getContentView().findViewById(R.id.countdownTimer);
        assertEquals("3", number.getText().toString());
        idle(1000);
        assertEquals("2", number.getText().toString());
        idle(1000);
        assertEquals("1", number.getText().toString());
        assertTrue(RecordStatus.isIdle());
        idle(2600);
        assertFalse(countdown.isShowing());
        assertTrue(RecordStatus.isRecording());
    }

    /** Rows already granted when the permission dialog opens take no taps; the others do. */
    @Test
    public void grantedRowsOfPermissionDialogTakeNoTaps() throws Exception {
        click(R.id.rl_record_control);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.findViewById(R.id.go_open_strong).isClickable());
        assertFalse(dialog.findViewById(R.id.go_open_voice).isClickable());
        assertTrue(dialog.findViewById(R.id.go_open_record).isClickable());
        dialog.dismiss();

        RecordState.hasProjectionPermission = true;
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.rl_record_control);
        dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.findViewById(R.id.go_open_record).isClickable());
        assertTrue(dialog.findViewById(R.id.go_open_voice).isClickable());
    }

    /** Consent refused: no recording, and the dialog stays for another try. */
    @Test
    public void refusedConsentKeepsDialogAndDoesNotRecord() throws Exception {
        click(R.id.rl_record_control);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.go_open_record).performClick();
        idle(100);
        RecordPermissionActivity prompt = Host.consent(waitForStarted(RecordPermissionActivity.class), false).get();
        idle(5000);
        assertTrue(prompt.isFinishing());
        assertFalse(RecordState.hasProjectionPermission);
        assertEquals("录屏需要先允许屏幕录制权限！", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(RecordStatus.isIdle());
    }

    /** The voice switch on the record tab decides whether the recorder takes the microphone. */
    @Test
    public void voiceSwitchOnRecordsMicrophone() throws Exception {
        click(R.id.voice_state);
        assertEquals("声音已开启", ShadowToast.getTextOfLatestToast());
        ShadowMediaRecorder recorder = shadowOf(startRecording());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
    }

    /** Starts from outside the app (notification, float window) bring the app forward before asking (pending-return flag). */
    @Test
    public void notificationAndFloatWindowStartsReturnToAppAndAsk() throws Exception {
        notification("record_start");
        idle(300);
        assertReturnedAndAsked();
        ShadowDialog.getLatestDialog().dismiss();

        // Float ball on (overlay allowed), tap it, then the start window's record button.
        ShadowSettings.setCanDrawOverlays(true);
        idle(600); // the switch ignores a tap within half a second of the notification's
        click(R.id.float_switch);
        View ball = ReflectionHelpers.getStaticField(FloatWindowManager.class, "miniControlWindow");
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(600);
        View startWindow = ReflectionHelpers.getStaticField(FloatWindowManager.class, "startRecordWindow");
        startWindow.findViewById(R.id.tv_record).performClick();
        idle(300);
        assertReturnedAndAsked();
    }

    private void assertReturnedAndAsked() throws Exception {
        Intent front = waitForStarted(MainActivity.class);
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertFalse(RecordState.pendingReturn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog && dialog.isShowing());
    }

    // ---- the user's taps and the host's (system's) part ----

    /** Record button -> permission dialog -> consent -> countdown -> recorder running; returns its MediaRecorder. */
    private MediaRecorder startRecording() throws Exception {
        click(R.id.rl_record_control);
        ShadowDialog.getLatestDialog().findViewById(R.id.go_open_record).performClick();
        idle(100);
        consent();
        idle(4600);
        return recorder();
    }

    /** The system consent prompt answered "start now": a projection token, as MediaProjectionManager reads it. */
    private void consent() {
        Host.consent(waitForStarted(RecordPermissionActivity.class), true);
        idle(100);
    }

    /** The system permission prompt answered "allow" for the permissions the app asked for last. */
    private void answerPermissions(String permission) {
        shadowOf(app).grantPermissions(permission);
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0});
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, answer);
        idle(100);
    }

    /**
     * Records two 6 s segments with a pause between them. At the segment paths stand ffmpeg-made
     * videos of 2 s and 3 s, or, when not usable, empty files.
     */
    private File[] twoSegments(boolean usable) throws Exception {
        startRecording();
        File first = segment(usable, 2);
        notification("record_pause");
        idle(1000);
        notification("record_resume");
        idle(300);
        return new File[]{first, segment(usable, 3)};
    }

    /** Puts a video of the given length (or an empty file) at the current segment path, then records 6 s. */
    private File segment(boolean usable, double seconds) throws Exception {
        File file = new File(RecordState.currentVideoPath);
        if (usable) {
            Host.video(file, seconds, true);
        } else {
            file.createNewFile();
        }
        recordFor(6000);
        return file;
    }

    /** A tap on the foreground notification's button (its PendingIntent, carrying the service's token). */
    private void notification(String action) throws Exception {
        PendingIntent.getBroadcast(app, 0, new Intent("com.galsavan.superrecord." + action).setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE).send();
        idle(10);
    }

    /** The recorder the service is running, once its thread has set it up. */
    private MediaRecorder recorder() throws Exception {
        Thread thread = ReflectionHelpers.getField(service, "altRecorder");
        thread.join(10000);
        return ReflectionHelpers.getField(thread, "mediaRecorder");
    }

    /** Waits (bounded) for the app to start an activity of the given class; other starts are passed over. */
    private Intent waitForStarted(Class<?> cls) {
        Intent[] started = new Intent[1];
        Host.waitFor(50, () -> {
            for (Intent next; started[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (cls.getName().equals(next.getComponent().getClassName())) started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle(600);
    }

    private static View dialogView(int id) {
        return ((BottomDialog) ShadowDialog.getLatestDialog()).getContentView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The recording runs on: the looper's clock moves on, and so does the wall clock by a second, by
     * which the app names its files (Robolectric's looper clock does not move it).
     */
    private static void recordFor(long ms) throws InterruptedException {
        idle(ms);
        Thread.sleep(1000);
    }
}
