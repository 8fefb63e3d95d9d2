/*
 * Opens the first front-facing camera that will open, remembers its index and a previewing flag,
 * releases it, and rotates its preview to match the screen. openFrontCamera sets cameraId, which
 * callers then pass to setCameraDisplayOrientation, and releaseCamera clears the flag again. When
 * an open fails, it sets RecordState.cameraAvailable to false and posts event code 368 on the
 * EventBus.
 */
package com.galsavan.superrecord.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.galsavan.superrecord.util.EventBus;
import com.galsavan.superrecord.util.RecordState;

public class CameraManager {

    /**
     * Set true only when openFrontCamera succeeds and set false by releaseCamera; no preview start
     * or stop changes it.
     */
    boolean previewing;
    /**
     * Index of the last camera opened; stays 0 until openFrontCamera succeeds.
     */
    int cameraId = 0;
    Camera camera;

    // 修改相机预览的方向
    public static void setCameraDisplayOrientation(Context context, int cameraId, Camera camera) {
        int degrees = 0;
        Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        // Any rotation value other than the four listed leaves degrees at 0.
        switch (defaultDisplay.getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Front cameras are mirrored, so their sensor angle and the display angle are added and
        // then negated; back cameras subtract the display angle. Example: a front sensor at 270 on
        // a display at 90 gives (360 - 0) % 360 = 0, and a back sensor at 90 on a display at 0
        // gives 90.
        camera.setDisplayOrientation((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - ((cameraInfo.orientation + degrees) % 360)) % 360 :
                ((cameraInfo.orientation - degrees) + 360) % 360));
    }

    public int getCameraId() {
        return this.cameraId;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    // 关闭相机
    public void releaseCamera(Camera camera) {
        if (camera == null) {
            return;
        }
        // The frame callback is cleared first so that no more frames reach it while the camera is
        // being stopped and released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        this.previewing = false;
    }

    public boolean isPreviewing() {
        return this.previewing;
    }

    // 打开前置摄像头，打开失败时发送通知
    public Camera openFrontCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera camera = null;
        // After a failed open the loop goes on to the next front camera, if there is one, and it
        // stops at the first that opens. The result is null when no camera faces front or none of
        // them opens.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    camera = Camera.open(i);
                    this.cameraId = i;
                    this.previewing = true;
                    break;
                } catch (RuntimeException e) {
                    RecordState.cameraAvailable = false;
                    EventBus.getInstance().post(368);
                }
            }
        }
        return camera;
    }

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };

}
