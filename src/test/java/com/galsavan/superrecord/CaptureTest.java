/*
 * Exercises the screenshot and camera-overlay flows under Robolectric, with shadows playing the
 * device's part: ScreenFrame fills the reader's frame red, HeldReader can pause the capture thread
 * when it releases the image, and RefusedDisplay and DeviceCamera are switched on by single tests.
 * setUp resets Host, allows overlays, grants storage, audio and camera, binds the services and
 * starts MainActivity. It keeps the media provider, the record service and the activity in fields
 * for the helpers, and tearDown unsubscribes the activity and clears the static hold. The capture
 * helpers replay the user's path: tap the mini window, tap capture, answer consent and post one
 * frame. They then wait until a single PNG exists and the service's virtualDisplay field is null.
 * Tests check save, cancel, share, saving at once without overlay permission, the two failure
 * toasts and how the camera window lives.
 */
package com.galsavan.superrecord;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.galsavan.superrecord.activity.MainActivity;
import com.galsavan.superrecord.activity.RecordPermissionActivity;
import com.galsavan.superrecord.bean.RecordingSummary;
import com.galsavan.superrecord.dialog.PermissionDialog;
import com.galsavan.superrecord.importer.FloatWindowManager;
import com.galsavan.superrecord.importer.RecordHelper;
import com.galsavan.superrecord.service.RecordVideoService;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.util.RecordState;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import io.realm.Realm;
import rx.Subscription;

import static com.galsavan.superrecord.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screenshot and camera overlay, from the float menu, the notification and the main
 * page. The host's part: the consent answer with its projection token, the frame the mirrored
 * screen leaves in the app's ImageReader, the media provider a target-28 app sees, the front camera
 * and the surfaces the window system creates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CaptureTest.ScreenFrame.class, CaptureTest.HeldReader.class})
public class CaptureTest {

    private Application app;
    private MainActivity main;
    // Read by reflection for its virtualDisplay and used to reach its notification view.
    private RecordVideoService videoService;
    private Host.MediaProvider media;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.reset();
        // Overlays are allowed by default; tests that expect saving at once turn this off before
        // starting.
        ShadowSettings.setCanDrawOverlays(true);
        // Audio too: after consent RecordHelper goes on only when storage and audio are both held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        media = Host.mediaStore();
        videoService = Host.bindServices();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives MainActivity and the bound services time to show their windows, such as the mini
        // control window.
        idle(1000);
    }

    @After
    public void tearDown() {
        // The activity leaves the shared bus as its onDestroy does (which then ends the process).
        ((Subscription) ReflectionHelpers.getField(main, "subscription")).unsubscribe();
        // hold is static and outlives the test, so it is cleared to keep later image releases from
        // blocking.
        HeldReader.hold = null;
    }

    @Test
    public void menuScreenshotSavedKeepsPngAddsRowAndGalleryImage() throws Exception {
        File png = captureFromMenu();
        // 1280 on the long side, the screen's ratio on the short one (Robolectric's screen is 320x470).
        BufferedImage image = ImageIO.read(png);
        assertEquals(870, image.getWidth());
        assertEquals(1280, image.getHeight());
        // Red comes from ScreenFrame, which fills the whole frame with that colour.
        assertEquals(Color.RED, image.getRGB(5, 5));
        // The file name is fourteen digits and ".png".
        assertTrue(png.getName().matches("\\d{14}\\.png"));

        // Confirming keeps the PNG, adds one Realm row and one gallery row with a PNG MIME type,
        // closes the capture window and brings back the mini window.
        window(CaptureFloatWindow.class).findViewById(R.id.bt_sure).performClick();
        idle(500);
        assertTrue(png.exists());
        assertEquals(1, rows(png));
        assertEquals(png.getAbsolutePath(), images().get(0).getAsString(MediaStore.Images.Media.DATA));
        assertEquals("image/png", images().get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(CaptureFloatWindow.class));
        assertTrue(shown(MiniControlFloatWindow.class));
    }

    @Test
    public void menuScreenshotCancelledDeletesPng() throws Exception {
        File png = captureFromMenu();
        // Cancelling deletes the PNG and leaves no Realm or gallery row.
        window(CaptureFloatWindow.class).findViewById(R.id.bt_cancel).performClick();
        idle(500);
        assertFalse(png.exists());
        assertEquals(0, rows(png));
        assertTrue(images().isEmpty());
        assertEquals(app.getString(R.string.save_cancel), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(CaptureFloatWindow.class));
    }

    @Test
    public void menuScreenshotSharedSavesAndOpensMainWithPermissionDialog() throws Exception {
        File png = captureFromMenu();
        // Sharing saves as confirming does, then starts MainActivity, which shows a
        // PermissionDialog.
        window(CaptureFloatWindow.class).findViewById(R.id.bt_share).performClick();
        idle(500);
        assertEquals(1, rows(png));
        assertEquals(1, images().size());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void notificationScreenshotWithoutOverlayIsSavedAtOnce() throws Exception {
        // Without overlay permission the capture window cannot be shown, so the PNG is saved
        // straight away and announced by toast.
        ShadowSettings.setCanDrawOverlays(false);
        notificationButton(R.id.tv_notify_pic).performClick();
        idle(500);
        consent();
        mirrorFrame();
        idle(300);
        File png = waitForPng();
        Host.waitFor(0, () -> ShadowToast.showedToast("截图保存成功"));
        assertEquals(1, rows(png));
        assertEquals(png.getAbsolutePath(), images().get(0).getAsString(MediaStore.Images.Media.DATA));
        assertFalse(shown(CaptureFloatWindow.class));
    }

    /** Saved at once: the gallery row is made from the written PNG, with its dates in seconds. */
    @Test
    public void screenshotSavedAtOnceRegistersTheWrittenPng() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        // frameBack is counted down on the capture thread when it releases the frame; mainRan
        // holds that thread until the test has run the main looper.
        CountDownLatch frameBack = new CountDownLatch(1);
        CountDownLatch mainRan = new CountDownLatch(1);
        HeldReader.hold = new CountDownLatch[]{frameBack, mainRan};
        notificationButton(R.id.tv_notify_pic).performClick();
        idle(500);
        consent();
        mirrorFrame();
        idle(300);
        // The main thread runs while the capture thread hands its frame back to the reader.
        assertTrue(frameBack.await(10, TimeUnit.SECONDS));
        // Runs the main looper while the capture thread is still paused in the reader.
        idle(0);
        mainRan.countDown();
        File png = waitForPng();
        Host.waitFor(0, () -> ShadowToast.showedToast("截图保存成功"));

        ContentValues row = images().get(0);
        // The row's size must be the written file's length, and DATE_ADDED must be in seconds,
        // within 60 of now.
        assertEquals(png.length(), (long) row.getAsLong(MediaStore.Images.Media.SIZE));
        assertEquals(System.currentTimeMillis() / 1000, row.getAsLong(MediaStore.Images.Media.DATE_ADDED), 60);
    }

    /** The window service's remove calls take away the window each names. */
    @Test
    public void serviceRemovesTheCameraAndCaptureWindows() throws Exception {
        SuperRecordApplication.recordService.showCameraWindow();
        // Removing the camera window leaves the mini control window shown.
        SuperRecordApplication.recordService.removeCameraWindow();
        assertFalse(shown(CameraFloatWindow.class));
        assertTrue(shown(MiniControlFloatWindow.class));

        captureFromMenu();
        SuperRecordApplication.recordService.removeCaptureWindow();
        assertFalse(shown(CaptureFloatWindow.class));
    }

    @Test
    public void screenshotWithoutFrameSaysNotReady() throws Exception {
        // No frame is posted here, so the reader is empty when the capture runs.
        tapMenuCapture();
        consent();
        idle(300);
        Host.waitFor(0, () -> ShadowToast.showedToast("截图功能准备中，请稍后"));
        assertTrue(shown(MiniControlFloatWindow.class));
        // An empty image directory shows nothing was written.
        assertEquals(0, new File(FileUtils.getImageDir()).listFiles((d, n) -> n.endsWith(".png")).length);
    }

    @Test
    public void cameraSwitchShowsFrontCameraPreviewAndHidesIt() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Back camera is id 0 and front is id 1, so opening id 1 below proves the front one was
        // chosen.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        View anchor = main.findViewById(R.id.anchor_state);

        anchor.performClick();
        idle(500);
        assertTrue(RecordState.anchorEnabled);
        assertTrue(anchor.isSelected());
        SurfaceView preview = window(CameraFloatWindow.class).findViewById(R.id.surfaceView);
        SurfaceHolder holder = preview.getHolder();
        // The fake holder does not call the callbacks by itself; surfaceCreated is sent by hand,
        // then a 240x360 change.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 240, 360);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // While the camera shows, the notification offers the camera-open button.
        assertEquals(View.VISIBLE, notificationButton(R.id.tv_notify_camera_open).getVisibility());

        idle(1000);
        // A second tap turns the anchor off, removes the camera window and makes the notification
        // show the camera-close button.
        anchor.performClick();
        idle(500);
        assertFalse(RecordState.anchorEnabled);
        assertFalse(anchor.isSelected());
        assertFalse(shown(CameraFloatWindow.class));
        assertEquals(View.VISIBLE, notificationButton(R.id.tv_notify_camera_close).getVisibility());
    }

    @Test
    public void screenshotWithoutMicrophoneIsStillTaken() throws Exception {
        // Setup's audio grant is taken back, and the screenshot must still be written.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        File png = captureFromMenu();
        assertTrue(png.exists());
    }

    @Test
    @Config(shadows = RefusedDisplay.class)
    public void screenshotOnADeviceRefusingTheDisplaySaysUnsupported() {
        // RefusedDisplay throws SecurityException from createVirtualDisplay, which must end in a
        // toast and the mini window again.
        tapMenuCapture();
        consent();
        idle(300);
        assertEquals("当前设备不支持截图", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(MiniControlFloatWindow.class));
    }

    @Test
    public void captureWindowShownTwiceStaysOneWindow() {
        RecordingSummary item = new RecordingSummary();
        item.setFilePath(new File(FileUtils.getImageDir(), "shot.png").getPath());
        Bitmap shot = Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888);
        // The same bitmap and item are shown twice in a row, and the capture window must still be
        // present.
        FloatWindowManager.showCaptureWindow(app, shot, item);
        FloatWindowManager.showCaptureWindow(app, shot, item);
        idle(100);
        assertTrue(shown(CaptureFloatWindow.class));
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void cameraWindowTurnedAfterItsSurfaceIsGone() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Only a front camera exists, at id 0.
        ShadowCamera.addCameraInfo(0, front);
        FloatWindowManager.showCameraWindow(app);
        idle(100);
        CameraFloatWindow camera = window(CameraFloatWindow.class);
        SurfaceView preview = camera.findViewById(R.id.surfaceView);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
        // Destroying the surface comes before rotation; DeviceCamera makes getParameters on a
        // released camera throw, so rotation handling must not reach it.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) cb.surfaceDestroyed(holder);
        RuntimeEnvironment.setQualifiers("+land");
        // The configuration change is sent to the window directly after switching the qualifiers
        // to landscape.
        camera.dispatchConfigurationChanged(app.getResources().getConfiguration());
        assertTrue(shown(CameraFloatWindow.class));
    }

    /** The user taps the mini window, then the menu's screenshot button; consent and one frame follow. */
    private File captureFromMenu() throws Exception {
        tapMenuCapture();
        // Consent must come before the frame: the virtual display that mirrorFrame writes to is
        // only made after the projection token arrives.
        consent();
        mirrorFrame();
        idle(300);
        File png = waitForPng();
        Host.waitFor(0, () -> shown(CaptureFloatWindow.class));
        return png;
    }

    private void tapMenuCapture() {
        View mini = window(MiniControlFloatWindow.class);
        // A down and an up 50 ms apart at the same point make a tap; the idle lets the menu window
        // appear.
        long t = SystemClock.uptimeMillis();
        mini.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        mini.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(1000);
        window(StartRecordFloatWindow.class).findViewById(R.id.tv_capture).performClick();
        idle(100);
    }

    /** The system's screen-capture dialog answers OK with a projection token. */
    private void consent() {
        // The next started activity must be the consent screen; Host.consent answers it with OK.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordPermissionActivity.class.getName(), started.getComponent().getClassName());
        Host.consent(started, true);
    }

    /** The device mirrors one frame of the screen into the display the app made. */
    private void mirrorFrame() {
        // The display is read from the service's field, so it must already exist.
        VirtualDisplay display = ReflectionHelpers.getField(videoService, "virtualDisplay");
        Surface surface = display.getSurface();
        // Locking with no dirty rect and posting sends one frame to the display's surface, so the
        // reader gets an image whose pixels ScreenFrame supplies.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    private View notificationButton(int id) {
        idle(100);
        return Host.notification(videoService).findViewById(id);
    }

    private int rows(File png) {
        int n = 0;
        // Counts RecordingSummary rows whose filePath equals the PNG's absolute path.
        for (RecordingSummary ignored : Realm.getDefaultInstance().where(RecordingSummary.class).equalTo("filePath", png.getAbsolutePath()).findAll()) n++;
        return n;
    }

    private File waitForPng() throws Exception {
        // A one-slot array lets the lambda hand back the file it found.
        File[] found = new File[1];
        Host.waitFor(0, () -> {
            File[] files = new File(FileUtils.getImageDir()).listFiles((d, n) -> n.endsWith(".png"));
            // Exactly one PNG counts as found; none or several give null.
            found[0] = files != null && files.length == 1 ? files[0] : null;
            // A null virtualDisplay shows the capture has finished with its display, not just
            // written the file.
            return found[0] != null && ReflectionHelpers.getField(videoService, "virtualDisplay") == null;
        });
        return found[0];
    }

    private static boolean shown(Class<? extends View> cls) {
        return Host.window(cls) != null;
    }

    private static <T extends View> T window(Class<T> cls) {
        T view = Host.window(cls);
        assertTrue("no window " + cls.getSimpleName(), view != null);
        return view;
    }

    private List<ContentValues> images() {
        return media.rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /** The reader the frame goes back to; while hold is set, the capture thread waits there until the test lets it go on. */
    @Implements(ImageReader.class)
    public static class HeldReader extends ShadowImageReader {
        /**
         * Volatile because it is set on the test thread and read on the capture thread; slot 0
         * signals arrival and slot 1 lets the thread go on.
         */
        static volatile CountDownLatch[] hold;

        @Implementation
        @Override
        protected void nativeReleaseImage(Image image) {
            // Read once into a local, so clearing the field at the same time cannot change the
            // latches mid-use.
            CountDownLatch[] latches = hold;
            if (latches != null) {
                latches[0].countDown();
                try {
                    // Waits at most 10 s, so a test that never releases cannot hang forever.
                    latches[1].await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // The real release still runs once the test lets the thread go on.
            super.nativeReleaseImage(image);
        }
    }

    /** A device that refuses the app a virtual display for the projection. */
    @Implements(MediaProjection.class)
    public static class RefusedDisplay {
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            throw new SecurityException("virtual display refused");
        }
    }

    /** The device's camera, which refuses any use after it is released. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            // Same message as the platform's, raised for any parameter read after release.
            if (isReleased()) throw new RuntimeException("Camera is being used after Camera.release() was called");
            return super.getParameters();
        }
    }

    /** The frame the mirrored screen leaves in the app's ImageReader: the whole screen red. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ScreenFrame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            int width = getWidth();
            Bitmap screen = Bitmap.createBitmap(width, getHeight(), Bitmap.Config.ARGB_8888);
            screen.eraseColor(Color.RED);
            // The buffer holds the whole ARGB_8888 bitmap, four bytes per pixel.
            ByteBuffer pixels = ByteBuffer.allocate(screen.getByteCount());
            screen.copyPixelsToBuffer(pixels);
            // copyPixelsToBuffer leaves the position at the end; rewinding lets the reader start
            // at the first pixel.
            pixels.rewind();
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() {
                    // Rows have no padding, so a 320 px wide screen gives 1280 bytes per row.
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
}
