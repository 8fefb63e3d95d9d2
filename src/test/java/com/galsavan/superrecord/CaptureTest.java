package com.galsavan.superrecord;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.galsavan.superrecord.activity.MainActivity;
import com.galsavan.superrecord.activity.RecordPermissionActivity;
import com.galsavan.superrecord.bean.RecordingSummary;
import com.galsavan.superrecord.dialog.PermissionDialog;
import com.galsavan.superrecord.importer.FloatWindowManager;
import com.galsavan.superrecord.importer.RecordHelper;
import com.galsavan.superrecord.service.RecordVideoService;
import com.galsavan.superrecord.service.RecordWindowService;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.util.RecordState;
import com.galsavan.superrecord.util.RecordState2;
import com.galsavan.superrecord.util.TimeUtils;
import com.galsavan.superrecord.view.CameraFloatWindow;
import com.galsavan.superrecord.view.CaptureFloatWindow;
import com.galsavan.superrecord.view.MiniControlFloatWindow;
import com.galsavan.superrecord.view.StartRecordFloatWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import io.realm.g;
import rx.Subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screenshot and camera overlay (issue 7), from the float menu, the notification and the main
 * page. The host's part: the consent answer with its projection token, the frame the mirrored
 * screen leaves in the app's ImageReader, the media provider a target-28 app sees, the front camera
 * and the surfaces the window system creates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureTest.ScreenFrame.class)
public class CaptureTest {

    private Application app;
    private MainActivity main;
    private RecordVideoService videoService;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(RecordHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(TimeUtils.class, "lastClickTime", -500L);
        FloatWindowManager.hideAllWindows(app);
        RecordState2.setState(0);
        RecordState.floatWindowEnabled = true;
        RecordState.anchorEnabled = false;
        RecordState.hasProjectionPermission = false;
        ShadowSettings.setCanDrawOverlays(true);
        // Audio too: after consent RecordHelper goes on only when storage and audio are both held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        LegacyMediaStore.images.clear();
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        Host.bind(RecordWindowService.class);
        videoService = Host.bind(RecordVideoService.class);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
    }

    @After
    public void tearDown() {
        // The activity leaves the shared bus as its onDestroy does (which then ends the process).
        ((Subscription) ReflectionHelpers.getField(main, "subscription")).unsubscribe();
    }

    @Test
    public void menuScreenshotSavedKeepsPngAddsRowAndGalleryImage() throws Exception {
        File png = captureFromMenu();
        // 1280 on the long side, the screen's ratio on the short one (Robolectric's screen is 320x470).
        BufferedImage image = ImageIO.read(png);
        assertEquals(870, image.getWidth());
        assertEquals(1280, image.getHeight());
        assertEquals(Color.RED, image.getRGB(5, 5));
        assertTrue(png.getName().matches("\\d{14}\\.png"));

        window(CaptureFloatWindow.class).findViewById(R.id.bt_sure).performClick();
        idle(500);
        assertTrue(png.exists());
        assertEquals(1, rows(png));
        assertEquals(png.getAbsolutePath(), LegacyMediaStore.images.get(0).getAsString(MediaStore.Images.Media.DATA));
        assertEquals("image/png", LegacyMediaStore.images.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(CaptureFloatWindow.class));
        assertTrue(shown(MiniControlFloatWindow.class));
    }

    @Test
    public void menuScreenshotCancelledDeletesPng() throws Exception {
        File png = captureFromMenu();
        window(CaptureFloatWindow.class).findViewById(R.id.bt_cancel).performClick();
        idle(500);
        assertFalse(png.exists());
        assertEquals(0, rows(png));
        assertTrue(LegacyMediaStore.images.isEmpty());
        assertEquals(app.getString(R.string.save_cancel), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(CaptureFloatWindow.class));
    }

    @Test
    public void menuScreenshotSharedSavesAndOpensMainWithPermissionDialog() throws Exception {
        File png = captureFromMenu();
        window(CaptureFloatWindow.class).findViewById(R.id.bt_share).performClick();
        idle(500);
        assertEquals(1, rows(png));
        assertEquals(1, LegacyMediaStore.images.size());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void notificationScreenshotWithoutOverlayIsSavedAtOnce() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        notificationButton(R.id.tv_notify_pic).performClick();
        idle(500);
        consent();
        mirrorFrame();
        idle(300);
        File png = waitForPng();
        waitFor(() -> ShadowToast.showedToast("截图保存成功"));
        assertEquals(1, rows(png));
        assertEquals(png.getAbsolutePath(), LegacyMediaStore.images.get(0).getAsString(MediaStore.Images.Media.DATA));
        assertFalse(shown(CaptureFloatWindow.class));
    }

    @Test
    public void screenshotWithoutFrameSaysNotReady() throws Exception {
        tapMenuCapture();
        consent();
        idle(300);
        waitFor(() -> ShadowToast.showedToast("截图功能准备中，请稍后"));
        assertTrue(shown(MiniControlFloatWindow.class));
        assertEquals(0, new File(FileUtils.getImageDir()).listFiles((d, n) -> n.endsWith(".png")).length);
    }

    @Test
    public void cameraSwitchShowsFrontCameraPreviewAndHidesIt() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        View anchor = main.findViewById(R.id.anchor_state);

        anchor.performClick();
        idle(500);
        assertTrue(RecordState.anchorEnabled);
        assertTrue(anchor.isSelected());
        SurfaceView preview = window(CameraFloatWindow.class).findViewById(R.id.surfaceView);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 240, 360);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, notificationButton(R.id.tv_notify_camera_open).getVisibility());

        idle(1000);
        anchor.performClick();
        idle(500);
        assertFalse(RecordState.anchorEnabled);
        assertFalse(anchor.isSelected());
        assertFalse(shown(CameraFloatWindow.class));
        assertEquals(View.VISIBLE, notificationButton(R.id.tv_notify_camera_close).getVisibility());
    }

    /** The user taps the mini window, then the menu's screenshot button; consent and one frame follow. */
    private File captureFromMenu() throws Exception {
        tapMenuCapture();
        consent();
        mirrorFrame();
        idle(300);
        File png = waitForPng();
        waitFor(() -> shown(CaptureFloatWindow.class));
        return png;
    }

    private void tapMenuCapture() {
        View mini = window(MiniControlFloatWindow.class);
        long t = SystemClock.uptimeMillis();
        mini.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        mini.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(1000);
        window(StartRecordFloatWindow.class).findViewById(R.id.tv_capture).performClick();
        idle(100);
    }

    /** The system's screen-capture dialog answers OK with a projection token. */
    private void consent() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordPermissionActivity.class.getName(), started.getComponent().getClassName());
        RecordPermissionActivity activity = Robolectric.buildActivity(RecordPermissionActivity.class, started).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == IBinder.class ? token : type == boolean.class ? Boolean.TRUE
                            : type == int.class ? Integer.valueOf(0) : null;
                });
        token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        Intent answer = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, answer);
    }

    /** The device mirrors one frame of the screen into the display the app made. */
    private void mirrorFrame() {
        VirtualDisplay display = ReflectionHelpers.getField(videoService, "virtualDisplay");
        Surface surface = display.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    private View notificationButton(int id) {
        idle(100);
        return shadowOf(videoService).getLastForegroundNotification().contentView.apply(app, null).findViewById(id);
    }

    private int rows(File png) {
        int n = 0;
        for (RecordingSummary ignored : g.l().a(RecordingSummary.class).a("filePath", png.getAbsolutePath()).a()) n++;
        return n;
    }

    private File waitForPng() throws Exception {
        File[] found = new File[1];
        waitFor(() -> {
            File[] files = new File(FileUtils.getImageDir()).listFiles((d, n) -> n.endsWith(".png"));
            found[0] = files != null && files.length == 1 ? files[0] : null;
            return found[0] != null && ReflectionHelpers.getField(videoService, "virtualDisplay") == null;
        });
        return found[0];
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(app.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean shown(Class<? extends View> cls) {
        return find(cls) != null;
    }

    private static <T extends View> T window(Class<T> cls) {
        T view = find(cls);
        assertTrue("no window " + cls.getSimpleName(), view != null);
        return view;
    }

    private static <T extends View> T find(Class<T> cls) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            if (cls.isInstance(v)) return cls.cast(v);
        }
        return null;
    }

    private void idle(long ms) {
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The frame the mirrored screen leaves in the app's ImageReader: the whole screen red. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ScreenFrame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            int width = getWidth();
            Bitmap screen = Bitmap.createBitmap(width, getHeight(), Bitmap.Config.ARGB_8888);
            screen.eraseColor(Color.RED);
            ByteBuffer pixels = ByteBuffer.allocate(screen.getByteCount());
            screen.copyPixelsToBuffer(pixels);
            pixels.rewind();
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() {
                    return width * 4;
                }

                public int getPixelStride() {
                    return 4;
                }

                public ByteBuffer getBuffer() {
                    return pixels;
                }
            }};
        }
    }

    /**
     * The media provider as a target-28 app sees it on the device: legacy storage, so an image row
     * may name its file through _data (Robolectric's own provider refuses _data for every app).
     */
    public static class LegacyMediaStore extends ContentProvider {
        static final List<ContentValues> images = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            images.add(values);
            return ContentUris.withAppendedId(uri, images.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
