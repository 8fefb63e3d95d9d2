package com.galsavan.superrecord;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.galsavan.superrecord.activity.EditPreViewVideoActivity;
import com.galsavan.superrecord.bean.SavedRecording;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;


/**
 * The host's part for the media tests (dubbing, music, GIF): opens the editor on a video as the
 * video list does, taps one of its tools, and waits for ffmpeg workers.
 */
final class MediaHost {
    private MediaHost() {
    }

    /** The editor opened on a registered video, with the extras the video list passes. */
    static EditPreViewVideoActivity editor(File video) throws Exception {
        // Frames (the strips' scroll animations) run only as the test moves the clock, as on a device.
        ShadowChoreographer.setPaused(true);
        knowFiles(video.getParentFile(), RuntimeEnvironment.getApplication().getExternalFilesDir(null));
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
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /** The device's player knows every file under roots, also those the app writes later, as ffprobe sees them. */
    private static void knowFiles(File... roots) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (File root : roots) {
                try (Stream<Path> files = Files.walk(root.toPath())) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        if (Files.isRegularFile(file) && DataSource.toDataSource(file.toString()).equals(source)) {
                            return new ShadowMediaPlayer.MediaInfo((int) Host.durationMs(file.toFile()), 0);
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return null;
        });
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
            shadowOf(editor.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        fail("no tool " + name);
        return null;
    }

    /** Lets the main looper and the device clock run while real time passes (workers record or run ffmpeg). */
    static void play(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) step();
    }

    /** Runs the app (as play does) until done holds, at most 60 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            step();
        }
    }

    private static void step() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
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
