package com.galsavan.superrecord;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galsavan.superrecord.activity.EditPreViewVideoActivity;
import com.galsavan.superrecord.bean.SavedRecording;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the editor and media tests (edit tools, trimmer, dubbing, music, GIF): opens
 * the editor on a video as the video list does, taps one of its tools, a finger on the screen, and
 * waits for ffmpeg workers.
 */
final class MediaHost {
    private static long downTime;

    private MediaHost() {
    }

    /** The editor opened on a registered video, with the extras the video list passes. */
    static EditPreViewVideoActivity editor(File video) throws Exception {
        // Frames (the strips' scroll animations) run only as the test moves the clock, as on a device.
        ShadowChoreographer.setPaused(true);
        Host.knowFiles();
        SavedRecording model = new SavedRecording();
        model.setId(UUID.randomUUID().toString());
        model.setFilePath(video.getPath());
        model.setTitle(video.getName().replace(".mp4", ""));
        model.setDuration(Host.durationMs(video));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPreViewVideoActivity.class)
                .putExtra("path", video.getPath()).putExtra("model", model);
        return open(EditPreViewVideoActivity.class, intent);
    }

    /** Builds the activity an intent starts and lets its first frames draw. */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        Host.idle(100);
        return activity;
    }

    /** Taps the tool named name in the editor's list (swiping the list on to it); returns the activity it starts. */
    static ShadowActivity.IntentForResult tapTool(Activity editor, String name) {
        RecyclerView tools = editor.findViewById(R.id.function_recycle);
        for (int swipe = 0; swipe < 5; swipe++) {
            for (int i = 0; i < tools.getChildCount(); i++) {
                TextView label = tools.getChildAt(i).findViewById(R.id.function_name);
                if (name.contentEquals(label.getText())) {
                    tools.getChildAt(i).performClick();
                    ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
                    assertTrue("no activity started by " + name, started != null);
                    return started;
                }
            }
            tools.scrollBy(tools.getWidth() / 2, 0);
            Host.idle(50);
        }
        fail("no tool " + name);
        return null;
    }

    /** Lets the main looper and the device clock run while real time passes (workers record or run ffmpeg). */
    static void play(long ms) {
        for (long t = 0; t < ms; t += 50) Host.step(50);
    }

    /** Runs the main looper (its clock still) until done holds (ffmpeg works on a worker), then lets 300 ms pass. */
    static void await(BooleanSupplier done) {
        Host.waitFor(0, done);
        Host.idle(300);
    }

    /** Lets posted work run for a moment. */
    static void settle() {
        Host.idle(500);
    }

    /** A tap in the middle of the view, sent through its window as a finger would. */
    static void tap(View v) {
        tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    /** A tap at (x, y) in the view's coordinates. */
    static void tap(View v, float x, float y) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        touch(v, MotionEvent.ACTION_DOWN, xy[0] + x, xy[1] + y);
        touch(v, MotionEvent.ACTION_UP, xy[0] + x, xy[1] + y);
        Host.idle(0);
    }

    /** A drag at height y across the view from fromX to toX (view coordinates). */
    static void drag(View v, float fromX, float toX, float y) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        touch(v, MotionEvent.ACTION_DOWN, xy[0] + fromX, xy[1] + y);
        for (int i = 1; i <= 10; i++) {
            touch(v, MotionEvent.ACTION_MOVE, xy[0] + fromX + (toX - fromX) * i / 10, xy[1] + y);
            Host.idle(20);
        }
        touch(v, MotionEvent.ACTION_UP, xy[0] + toX, xy[1] + y);
        Host.idle(600);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = t;
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(downTime, t, action, x, y, 0));
    }

    /** Mean volume in dB of file's sound between from and from+len seconds, through the ffmpeg filter af. */
    static double meanVolume(File file, double from, double len, String af) throws Exception {
        String out = Host.run("ffmpeg", "-v", "info", "-ss", String.valueOf(from), "-t", String.valueOf(len),
                "-i", file.getPath(), "-vn", "-af", af + (af.isEmpty() ? "" : ",") + "volumedetect", "-f", "null", "-");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("mean_volume: (-?[0-9.]+|-inf) dB").matcher(out);
        assertTrue("no volume in " + out, m.find());
        return m.group(1).equals("-inf") ? -200 : Double.parseDouble(m.group(1));
    }
}
