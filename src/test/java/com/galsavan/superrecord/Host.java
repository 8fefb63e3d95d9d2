package com.galsavan.superrecord;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import com.galsavan.superrecord.service.RecordVideoService;
import com.galsavan.superrecord.service.RecordWindowService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests and the start example: what Android itself would do around the app
 * (service binding, media the device knows, ffmpeg-made input files).
 */
public final class Host {
    private Host() {
    }

    /** Creates the app's two services and hands their binders to whoever binds them. */
    public static void bindServices() {
        bind(RecordWindowService.class);
        bind(RecordVideoService.class);
    }

    public static <T extends Service> T bind(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.setupService(cls);
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service.onBind(intent));
        return service;
    }

    /** Runs a command and returns its output; fails when it exits non-zero. */
    public static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) out.append(line).append('\n');
        }
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + "\n" + out);
        return out.toString();
    }

    /** An mp4 of the given length made by ffmpeg (test pattern, and a tone when sound is true), registered. */
    public static File video(File file, double seconds, boolean sound) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error",
                "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=" + seconds));
        if (sound) cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
        cmd.addAll(Arrays.asList("-pix_fmt", "yuv420p", "-c:v", "libx264", "-preset", "ultrafast"));
        if (sound) cmd.addAll(Arrays.asList("-c:a", "aac"));
        file.getParentFile().mkdirs();
        cmd.add(file.getPath());
        run(cmd.toArray(new String[0]));
        return register(file);
    }

    /** Length of a media file in ms, read by ffprobe. */
    public static long durationMs(File file) throws Exception {
        String s = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.getPath());
        return Math.round(Double.parseDouble(s.trim()) * 1000);
    }

    /** Tells the device's media framework (Robolectric's player and retriever) about a file, as ffprobe sees it. */
    public static File register(File file) throws Exception {
        String path = file.getPath();
        long ms = durationMs(file);
        String streams = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height",
                "-of", "csv=p=0", path);
        DataSource ds = DataSource.toDataSource(path);
        ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo((int) ms, 0));
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO,
                streams.contains("audio") ? "yes" : null);
        for (String line : streams.split("\n")) {
            String[] f = line.split(",");
            if (f[0].equals("video") && f.length >= 3) {
                ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, f[1]);
                ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, f[2]);
            }
        }
        return file;
    }
}
