package com.galsavan.superrecord;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import com.galsavan.superrecord.activity.RecordPermissionActivity;
import com.galsavan.superrecord.importer.FloatWindowManager;
import com.galsavan.superrecord.importer.RecordHelper;
import com.galsavan.superrecord.service.RecordVideoService;
import com.galsavan.superrecord.service.RecordWindowService;
import com.galsavan.superrecord.util.AppLifecycle;
import com.galsavan.superrecord.util.EventBus;
import com.galsavan.superrecord.util.RecordState;
import com.galsavan.superrecord.util.RecordStatus;
import com.galsavan.superrecord.util.TimeUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests and the start example: what Android itself would do around the app
 * (service binding, the media the device knows, its media provider, the screen-capture consent,
 * ffmpeg-made input files), the main looper's clock, and a fresh start for the app's static state.
 */
public final class Host {
    /** Files the retriever was told about, with the length and time they had then. */
    private static final Map<String, String> known = new HashMap<>();

    private Host() {
    }

    /**
     * The app's static state as a fresh process has it: a tap may come at once, no bus subscribers
     * (screens and services of earlier tests, MainActivity never destroyed as its onDestroy ends the
     * process), no recorder helper, no overlay window, the activity count and record flags at rest.
     */
    public static void reset() {
        ReflectionHelpers.setStaticField(TimeUtils.class, "lastClickTime", -500L);
        ReflectionHelpers.setField(EventBus.getInstance(), "bus", new SerializedSubject<>(PublishSubject.create()));
        ReflectionHelpers.setStaticField(RecordHelper.class, "instance", null);
        FloatWindowManager.hideAllWindows(RuntimeEnvironment.getApplication());
        for (Field f : FloatWindowManager.class.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                ReflectionHelpers.setStaticField(FloatWindowManager.class, f.getName(), null);
            }
        }
        ReflectionHelpers.setField(AppLifecycle.getInstance(), "startedCount", 0);
        RecordState.floatWindowEnabled = true;
        RecordState.anchorEnabled = false;
        RecordState.hasProjectionPermission = false;
        RecordState.pendingReturn = false;
        RecordState.isPortrait = true;
        RecordState.recordStartTime = 0;
        RecordState.recordedDuration = 0;
        RecordStatus.setState(RecordStatus.IDLE);
    }

    /** Creates the app's two services and hands their binders to whoever binds them; returns the recording one. */
    public static RecordVideoService bindServices() {
        bind(RecordWindowService.class);
        return bind(RecordVideoService.class);
    }

    private static <T extends Service> T bind(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.setupService(cls);
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service.onBind(intent));
        return service;
    }

    /** Stops the real Timer each owner keeps in its field "timer", so it can't reach a later test. */
    public static void stopTimers(Object... owners) {
        for (Object owner : owners) {
            Timer timer = ReflectionHelpers.getField(owner, "timer");
            if (timer != null) timer.cancel();
        }
    }

    // ---- the main looper's clock and real time ----

    /** Runs the main looper with its clock moved on by ms. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Until done holds (workers run on real threads and post to the main looper): runs the main
     * looper with its clock moved on by clockMs, lets 50 ms of real time pass, and again; fails
     * after 60 s.
     */
    public static void waitFor(long clockMs, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            step(clockMs);
        }
    }

    /** One step of waitFor: the main looper runs, its clock moved on by clockMs, then 50 ms of real time pass. */
    public static void step(long clockMs) {
        idle(clockMs);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // ---- the device: windows, notification, screen-capture consent ----

    /** The overlay window of the given class the app has added, or null. */
    public static <T extends View> T window(Class<T> cls) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            if (cls.isInstance(v)) return cls.cast(v);
        }
        return null;
    }

    /** The content of the service's foreground notification, as the status bar inflates it. */
    public static View notification(Service service) {
        return shadowOf(service).getLastForegroundNotification().contentView.apply(RuntimeEnvironment.getApplication(), null);
    }

    /**
     * The system's screen-capture prompt, which RecordPermissionActivity (started by the intent)
     * opens, answers: "start now" hands back a projection token, else it is cancelled.
     */
    public static ActivityController<RecordPermissionActivity> consent(Intent started, boolean allow) {
        ActivityController<RecordPermissionActivity> screen =
                Robolectric.buildActivity(RecordPermissionActivity.class, started).setup();
        Intent asked = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        shadowOf(screen.get()).receiveResult(asked, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                allow ? projection() : null);
        return screen;
    }

    /** A projection token, as MediaProjectionManager reads it from the prompt's answer. */
    private static Intent projection() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, args) -> {
                    switch (m.getName()) {
                        case "asBinder": return token;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "hashCode": return System.identityHashCode(p);
                        case "equals": return p == args[0];
                        case "toString": return "projection";
                        default:
                            Class<?> r = m.getReturnType();
                            return r == boolean.class ? Boolean.TRUE : r == int.class ? Integer.valueOf(-1)
                                    : r == long.class ? (Object) 0L : null;
                    }
                });
        token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    // ---- media files ----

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
        DataSource ds = DataSource.toDataSource(file.getPath());
        ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo((int) describe(ds, file), 0));
        return file;
    }

    /** Gives the retriever the metadata of a file, as ffprobe sees it; returns its length in ms. */
    private static long describe(DataSource ds, File file) throws Exception {
        long ms = durationMs(file);
        String streams = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height",
                "-of", "csv=p=0", file.getPath());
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
        return ms;
    }

    /**
     * The device's media framework reads every file on disk, also those the app writes later, as
     * ffprobe sees it: the player whenever it is handed one, the retriever in test classes that
     * take DeviceRetriever as a shadow.
     */
    public static void knowFiles() {
        known.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = onDisk(source);
            try {
                return file == null ? null : new ShadowMediaPlayer.MediaInfo((int) durationMs(file), 0);
            } catch (Exception e) {
                return null;
            }
        });
    }

    private static File onDisk(DataSource source) {
        File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
        return file.isFile() ? file : null;
    }

    /** The device's retriever, which reads any file on disk it is handed (see knowFiles). */
    @Implements(MediaMetadataRetriever.class)
    public static class DeviceRetriever extends ShadowMediaMetadataRetriever {
        @Override
        public void setDataSource(DataSource source) {
            File file = onDisk(source);
            if (file != null) {
                synchronized (known) {
                    String seen = file.length() + "@" + file.lastModified();
                    if (!seen.equals(known.get(file.getPath()))) {
                        try {
                            describe(source, file);
                            known.put(file.getPath(), seen);
                        } catch (Exception e) {
                            // not a media file (or not yet whole): the retriever reads nothing from it
                        }
                    }
                }
            }
            super.setDataSource(source);
        }
    }

    // ---- the media provider ----

    /** Registers the device's media provider, empty, for MediaStore's authority; returns it. */
    public static MediaProvider mediaStore() {
        return Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * The media provider as a target-28 app sees it on the device: legacy storage, so a row may name
     * its file through _data (Robolectric's own provider refuses _data for every app). Rows are kept
     * per table (images, video, audio: the Uri's second segment); queries take "column=?" /
     * "column>?" terms joined by "and", and a "column [DESC]" order.
     */
    public static class MediaProvider extends ContentProvider {
        private final Map<String, List<ContentValues>> tables = new HashMap<>();

        /** The rows of the table the Uri names. */
        List<ContentValues> rows(Uri uri) {
            return tables.computeIfAbsent(uri.getPathSegments().get(1), t -> new ArrayList<>());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            List<ContentValues> rows = rows(uri);
            ContentValues row = new ContentValues(values);
            row.put(MediaStore.MediaColumns._ID, rows.size() + 1L);
            rows.add(row);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<ContentValues> found = new ArrayList<>();
            Set<String> columns = new LinkedHashSet<>();
            for (ContentValues row : rows(uri)) {
                if (matches(row, selection, args)) found.add(row);
                columns.addAll(row.keySet());
            }
            if (sortOrder != null) {
                String[] order = sortOrder.trim().split("\\s+");
                Comparator<ContentValues> by = Comparator.comparing(row -> row.getAsLong(order[0]),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                found.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
            }
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : columns.toArray(new String[0]));
            for (ContentValues row : found) {
                Object[] values = new Object[cursor.getColumnCount()];
                for (int i = 0; i < values.length; i++) values[i] = row.get(cursor.getColumnName(i));
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            List<ContentValues> rows = rows(uri);
            int before = rows.size();
            rows.removeIf(row -> matches(row, selection, args));
            return before - rows.size();
        }

        private static boolean matches(ContentValues row, String selection, String[] args) {
            Matcher term = Pattern.compile("(\\w+)\\s*([=>])\\s*\\?").matcher(selection == null ? "" : selection);
            for (int i = 0; term.find(); i++) {
                boolean ok = term.group(2).equals("=") ? String.valueOf(row.get(term.group(1))).equals(args[i])
                        : row.getAsLong(term.group(1)) > Long.parseLong(args[i]);
                if (!ok) return false;
            }
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
