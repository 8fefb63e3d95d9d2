/*
 * Keeps one instance of each app overlay window in static fields and adds or removes it through a
 * cached WindowManager. Each show method bails out without overlay permission, creates the window
 * only when its field is null, builds its LayoutParams on first use and adds the view; calling it
 * again while the window exists does nothing. Each hide method removes the view, ignores removal
 * errors and nulls the field, so the next show builds a new window. The storage, start-record and
 * pause-record windows share one recordParams object, so whichever of them is shown first decides
 * its size and position for the others.
 */
package com.galsavan.superrecord.importer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.SuperRecordApplication;
import com.galsavan.superrecord.bean.FloatQuad;
import com.galsavan.superrecord.bean.RecordingSummary;
import com.galsavan.superrecord.util.RecordState;
import com.galsavan.superrecord.view.CameraFloatWindow;
import com.galsavan.superrecord.view.CaptureFloatWindow;
import com.galsavan.superrecord.view.MiniControlFloatWindow;
import com.galsavan.superrecord.view.PauseRecordFloatWindow;
import com.galsavan.superrecord.view.StartRecordFloatWindow;
import com.galsavan.superrecord.view.StorageFloatWindow;
import com.galsavan.superrecord.view.ToastWindowView;

public class FloatWindowManager {

    /**
     * Non-null from show until hide; isCameraWindowShowing reads only this, not whether the view
     * is attached.
     */
    public static CameraFloatWindow cameraWindow;
    private static StartRecordFloatWindow startRecordWindow;
    private static PauseRecordFloatWindow pauseRecordWindow;
    private static ToastWindowView toastWindow;
    private static CaptureFloatWindow captureWindow;
    private static MiniControlFloatWindow miniControlWindow;
    private static StorageFloatWindow storageWindow;
    /**
     * LayoutParams objects live as long as the process unless a hide method clears them. Only
     * hideCaptureWindow resets its params, so the others keep their first-built size and position
     * across show and hide cycles.
     */
    private static WindowManager.LayoutParams miniControlParams;
    private static WindowManager.LayoutParams cameraParams;
    /**
     * Shared by three windows. If the storage window is shown first on a 1080x2340 screen, this
     * becomes 540x1170, and a later start-record window reuses that size instead of its own
     * viewWidth and viewHeight.
     */
    private static WindowManager.LayoutParams recordParams;
    private static WindowManager.LayoutParams toastParams;
    private static WindowManager.LayoutParams captureParams;
    private static WindowManager windowManager;

    public static void showCameraWindow(Context context) {
        if (!canShowFloatWindow(context)) {
            return;
        }

        WindowManager windowManager = getWindowManager(context);
        // Current display size in pixels, read on every call even though it is only needed when
        // the params are first built.
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (cameraWindow == null) {
            cameraWindow = new CameraFloatWindow(context);
            if (cameraParams == null) {
                cameraParams = new WindowManager.LayoutParams();
                setWindowType(cameraParams);
                cameraParams.format = PixelFormat.RGBA_8888;
                // NOT_TOUCH_MODAL passes touches outside the window to the windows behind it, and
                // NOT_FOCUSABLE keeps key input going to the app underneath.
                cameraParams.flags =
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                cameraParams.gravity = Gravity.LEFT | Gravity.TOP;
                cameraParams.width = (int) CameraFloatWindow.viewWidth;
                cameraParams.height = (int) CameraFloatWindow.viewHeight;
                // x equals the full screen width under left-top gravity and y is half the height;
                // for a 1080x2340 display x is 1080 and y is 1170.
                cameraParams.x = screenWidth;
                cameraParams.y = screenHeight / 2;
            }
            cameraWindow.setParams(cameraParams);
            // addView happens only on creation, so repeated calls while the window exists neither
            // move it nor re-add it.
            windowManager.addView(cameraWindow, cameraParams);
        }
    }

    public static boolean isCameraWindowShowing() {
        return cameraWindow != null;
    }

    /**
     * Gated by the floatWindowEnabled flag as well as by overlay permission.
     */
    public static void showMiniControlWindow(Context context) {
        if (!RecordState.floatWindowEnabled || !canShowFloatWindow(context)) {
            return;
        }
        if (miniControlWindow == null) {
            // Screen size is read through the application context here, but getWindowManager
            // returns the cached manager whichever context is passed.
            WindowManager windowManager = getWindowManager(SuperRecordApplication.getInstance());
            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            int screenHeight = windowManager.getDefaultDisplay().getHeight();
            miniControlWindow = new MiniControlFloatWindow(context);
            if (miniControlParams == null) {
                miniControlParams = new WindowManager.LayoutParams();
                setWindowType(miniControlParams);
                miniControlParams.format = PixelFormat.RGBA_8888;
                miniControlParams.flags =
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                miniControlParams.gravity = Gravity.LEFT | Gravity.TOP;
                miniControlParams.width = (int) MiniControlFloatWindow.viewWidth;
                miniControlParams.height = (int) MiniControlFloatWindow.viewHeight;
                miniControlParams.x = screenWidth;
                // One third of the way down rather than half, e.g. 780 on a 2340-pixel-high
                // screen.
                miniControlParams.y = screenHeight / 3;
            }
            miniControlWindow.setParams(miniControlParams);
            windowManager.addView(miniControlWindow, miniControlParams);
        }
    }

    public static boolean isMiniControlWindowShowing() {
        return miniControlWindow != null;
    }

    public static void showStorageWindow(Context context) {
        if (!canShowFloatWindow(context)) {
            return;
        }

        // Unlike showMiniControlWindow, this passes the caller's context, though the cached
        // manager returned is the same object either way.
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (storageWindow == null) {
            storageWindow = new StorageFloatWindow(context);
            if (recordParams == null) {
                recordParams = new WindowManager.LayoutParams();
                setWindowType(recordParams);
                recordParams.format = PixelFormat.RGBA_8888;
                recordParams.flags =
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                // With CENTER gravity, x and y are offsets from the screen centre, so on a
                // 1080x2340 display this window is 540x1170, shifted right by 540 and down by
                // 1170.
                recordParams.gravity = Gravity.CENTER;
                recordParams.width = screenWidth / 2;
                recordParams.height = screenHeight / 2;
                recordParams.x = screenWidth / 2;
                recordParams.y = screenHeight / 2;

            }
            storageWindow.setParams(recordParams);
            windowManager.addView(storageWindow, recordParams);
        }

    }

    public static void showStartRecordWindow(Context context,FloatQuad floatQuad) {
        if (!canShowFloatWindow(context)) {
            return;
        }

        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (startRecordWindow == null) {
            // floatQuad is used only when the window is created; while the window exists, a new
            // floatQuad is ignored.
            startRecordWindow = new StartRecordFloatWindow(context,floatQuad);
            // Skipped when the storage or pause window built recordParams earlier, which leaves
            // their size in place.
            if (recordParams == null) {
                recordParams = new WindowManager.LayoutParams();
                setWindowType(recordParams);
                recordParams.format = PixelFormat.RGBA_8888;
                recordParams.flags =
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                recordParams.gravity = Gravity.CENTER;
                recordParams.width = (int) StartRecordFloatWindow.viewWidth;
                recordParams.height = (int) StartRecordFloatWindow.viewHeight;
                recordParams.x = screenWidth;
                recordParams.y = screenHeight / 2;
            }
            startRecordWindow.setParams(recordParams);
            windowManager.addView(startRecordWindow, recordParams);
        }
    }

    public static void showPauseRecordWindow(Context context,FloatQuad floatQuad) {
        if (!canShowFloatWindow(context)) {
            return;
        }

        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (pauseRecordWindow == null) {
            // As with the start window, a later floatQuad is ignored while this window exists.
            pauseRecordWindow = new PauseRecordFloatWindow(context,floatQuad);
            // Also shared: if the start-record window built recordParams first, its viewWidth and
            // viewHeight apply here too.
            if (recordParams == null) {
                recordParams = new WindowManager.LayoutParams();
                setWindowType(recordParams);
                recordParams.format = PixelFormat.RGBA_8888;
                recordParams.flags =
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                recordParams.gravity = Gravity.CENTER;
                recordParams.width = (int) PauseRecordFloatWindow.viewWidth;
                recordParams.height = (int) PauseRecordFloatWindow.viewHeight;
                recordParams.x = screenWidth;
                recordParams.y = screenHeight / 2;
            }
            pauseRecordWindow.setParams(recordParams);
            windowManager.addView(pauseRecordWindow, recordParams);
        }
    }

    public static void showToast(Context context, String message) {
        if (!canShowFloatWindow(context)) {
            return;
        }

        WindowManager windowManager = getWindowManager(context);
        // The toast view is created once and then reused; only its text changes on later calls.
        if (toastWindow == null) {
            toastWindow = new ToastWindowView(context);
            if (toastParams == null) {
                toastParams = new WindowManager.LayoutParams();
                setWindowType(toastParams);
                toastParams.format = PixelFormat.RGBA_8888;
                toastParams.flags =
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                toastParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
                toastParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                toastParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // With BOTTOM gravity, y is the distance up from the bottom edge, here the dp_64
                // dimension in pixels.
                toastParams.y = context.getResources().getDimensionPixelSize(R.dimen.dp_64);
            }
        }
        // The text is updated on every call, and addView is skipped when the view reports it is
        // already created, so a second message replaces the first in place.
        toastWindow.setContent(message);
        if (!toastWindow.isCreated()) {
            windowManager.addView(toastWindow, toastParams);
        }
    }

    public static void showCaptureWindow(Context context, Bitmap bitmap,
                                         RecordingSummary recordingSummary) {
        if (!canShowFloatWindow(context)) {
            return;
        }

        WindowManager windowManager = getWindowManager(context);
        if (captureWindow == null) {
            // bitmap and recordingSummary reach the window only on creation; if a capture window
            // is already showing, new ones are dropped.
            captureWindow = new CaptureFloatWindow(context, bitmap, recordingSummary);
            if (captureParams == null) {
                captureParams = new WindowManager.LayoutParams();
                setWindowType(captureParams);
                captureParams.format = PixelFormat.RGBA_8888;
                captureParams.flags =
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                captureParams.gravity = Gravity.CENTER;
                captureParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                captureParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            }
            captureWindow.setParams(captureParams);
            windowManager.addView(captureWindow, captureParams);
        }
    }

    public static void hideCameraWindow(Context context) {
        if (cameraWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            try {
                // removeView can throw if the view is no longer attached. The error is swallowed
                // and the field is still cleared, so the next show creates a fresh window.
                windowManager.removeView(cameraWindow);
            } catch (Exception ignored) {
            }
            cameraWindow = null;
        }
    }

    public static void hideMiniControlWindow(Context context) {
        if (miniControlWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            try {
                windowManager.removeView(miniControlWindow);
            } catch (Exception ignored) {
            }
            miniControlWindow = null;
        }
    }

    public static void dismissMiniControlWindow(Context context) {
        if (miniControlWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            try {
                windowManager.removeView(miniControlWindow);
            } catch (Exception ignored) {
            }
            miniControlWindow = null;
        }
    }

    public static void hideCaptureWindow(Context context) {
        if (captureWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            try {
                windowManager.removeView(captureWindow);
            } catch (Exception ignored) {
            }
            captureWindow = null;
            // Clearing captureParams means the next showCaptureWindow rebuilds them; no other hide
            // method does this.
            captureParams = null;
        }
    }

    public static void hideStartRecordWindow(Context context) {
        if (startRecordWindow != null) {
            WindowManager manager = getWindowManager(context);
            try {
                manager.removeView(startRecordWindow);
            } catch (Exception ignored) {

            }
            // Start and pause removal mirrors the others: failures are ignored, the field is
            // nulled, and recordParams is kept for reuse.
            startRecordWindow = null;
        }
    }

    public static void hidePauseRecordWindow(Context context) {
        if (pauseRecordWindow != null) {
            WindowManager manager = getWindowManager(context);
            try {
                manager.removeView(pauseRecordWindow);
            } catch (Exception ignored) {

            }
            pauseRecordWindow = null;
        }
    }

    public static void hideStorageWindow(Context context) {
        if (storageWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            try {
                windowManager.removeView(storageWindow);
            } catch (Exception ignored) {
            }
            storageWindow = null;
        }
    }

    /**
     * Removes every managed window except the toast, which has no hide method here.
     */
    public static void hideAllWindows(Context context) {
        hideMiniControlWindow(context);
        hideCameraWindow(context);
        hideCaptureWindow(context);
        hidePauseRecordWindow(context);
        // hideMiniControlWindow already nulled the field, so this call finds nothing to remove.
        dismissMiniControlWindow(context);
        hideStartRecordWindow(context);
        hideStorageWindow(context);
    }

    public static WindowManager getWindowManager(Context context) {
        // Lazy and never reset, so the first caller's context determines which WindowManager all
        // later calls use.
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    private static void setWindowType(WindowManager.LayoutParams params) {
        // API 26 and up must use TYPE_APPLICATION_OVERLAY for app overlays; older versions use
        // TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * Every show method returns early when this is false.
     */
    private static boolean canShowFloatWindow(Context context) {
        // Rechecks permission on every call through PermissionUtils, so a permission revoked later
        // stops new windows but does not remove windows already shown.
        return FloatPermissionHelper.hasFloatPermission(context);
    }
}
