package com.galsavan.superrecord;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the editor tests: a finger on the screen, and a device whose media framework
 * knows every video the app writes (use the two shadows with @Config(shadows = ...)).
 */
final class EditHost {
    private static final Set<String> known = new HashSet<>();
    private static long downTime;

    private EditHost() {
    }

    static void reset() {
        known.clear();
    }

    /** Runs the main looper until done holds (ffmpeg works on a worker), at most ~60 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Lets posted work run for a moment, the device knowing the videos written so far. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A drag at height y across the view from fromX to toX (view coordinates). */
    static void drag(View v, float fromX, float toX, float y) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        touch(v, MotionEvent.ACTION_DOWN, xy[0] + fromX, xy[1] + y);
        for (int i = 1; i <= 10; i++) {
            touch(v, MotionEvent.ACTION_MOVE, xy[0] + fromX + (toX - fromX) * i / 10, xy[1] + y);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        touch(v, MotionEvent.ACTION_UP, xy[0] + toX, xy[1] + y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = t;
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(downTime, t, action, x, y, 0));
    }

    /** The device's media framework knows every video on disk, as Host.register tells Robolectric. */
    private static synchronized void know(String path) {
        if (new File(path).isFile() && known.add(path)) {
            try {
                Host.register(new File(path));
            } catch (Exception e) {
                known.remove(path);
            }
        }
    }

    @Implements(MediaPlayer.class)
    public static class DevicePlayer extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            know(path);
            super.setDataSource(path);
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class DeviceRetriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            know(path);
            super.setDataSource(path);
        }
    }
}
