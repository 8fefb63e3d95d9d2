/*
 * Runs the camera through the life of a preview surface and hands each preview frame to a
 * background JPEG conversion. surfaceCreated opens the front camera through its own CameraManager
 * and picks the preview size and rotation, surfaceChanged binds the holder and starts the preview,
 * and surfaceDestroyed releases the camera. setContext must be called before surfaceCreated,
 * because the rotation step reads the window service from that context. A new frame is dropped
 * while the last YuvToJpegTask is still running.
 */
package com.galsavan.superrecord.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.galsavan.superrecord.util.DisplayUtil;

import java.util.List;

/* 相机预览回调 */
public final class CameraSurfaceCallback implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Starts as the manager's flag, becomes true when surfaceChanged starts the preview, and
     * becomes false when the surface is destroyed.
     */
    boolean previewing;
    CameraManager cameraManager = new CameraManager();
    long lastFrameTime;
    Context context;
    Camera camera;
    YuvToJpegTask saveTask;

    // 优先返回尺寸完全一致的预览尺寸，否则返回宽高比最接近的
    public static Camera.Size chooseBestSize(boolean keepOrder, int width, int height, List<Camera.Size> list) {
        if (!keepOrder) {
            int temp = width;
            width = height;
            height = temp;
        }
        for (Camera.Size size : list) {
            if (size.width == width && size.height == height) {
                return size;
            }
        }
        float ratio = (float) width / height;
        float minDiff = Float.MAX_VALUE;
        Camera.Size bestSize = null;
        for (Camera.Size size : list) {
            float diff = Math.abs(ratio - (float) size.width / size.height);
            if (diff < minDiff) {
                bestSize = size;
                minDiff = diff;
            }
        }

        return bestSize;
    }

    public CameraSurfaceCallback() {
        previewing = cameraManager.isPreviewing();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Does nothing until surfaceCreated has opened a camera. Portrait forces a display rotation of
     * 90 and a rotation parameter of 90, which replaces the angle from
     * setCameraDisplayOrientation; landscape forces 0 and leaves the rotation parameter as it was.
     */
    public void setPortrait(boolean portrait) {
        if (camera == null)
            return;

        Camera.Parameters parameters = camera.getParameters();
        if (portrait) {
            parameters.set("orientation", "portrait");
            parameters.set("rotation", 90);// 这个也需要设置
            camera.setDisplayOrientation(90);
        } else {
            parameters.set("orientation", "landscape");
            camera.setDisplayOrientation(0);
        }
        camera.setParameters(parameters);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A pending task is cancelled so that this newer frame takes its place; a finished task is
        // simply replaced.
        if (saveTask != null) {
            switch (saveTask.getStatus()) {
                case RUNNING:
                    // skip
                    return;
                case PENDING:
                    saveTask.cancel(false);
                    break;
                default:
                    break;
            }
        }

        // The task gets this frame buffer and the camera, and it reads the preview format and size
        // only when it runs.
        saveTask = new YuvToJpegTask(data, camera);
        saveTask.execute((Void) null);

        lastFrameTime = System.currentTimeMillis();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // A preview that is already running is stopped first, so that the camera can be bound
        // again to the changed surface.
        if (previewing) {
            camera.stopPreview();
        }

        try {
            // preview
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            previewing = true;
            // The frame callback is set again after startPreview, and lastFrameTime is reset to
            // the moment of the restart.
            camera.setPreviewCallback(this);
            lastFrameTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The manager is handed the current field first, and openFrontCamera then replaces the
        // field with the newly opened camera.
        cameraManager.setCamera(camera);
        camera = cameraManager.openFrontCamera();

        // Setup stops here when no front camera could be opened; the manager has already reported
        // that failure.
        if (camera == null)
            return;

        camera.setPreviewCallback(this);

        // 计算 宽高
        Camera.Parameters parameters = camera.getParameters();
        // keepOrder true matches the 80x120 dp target as it is, so preview sizes near a 2:3
        // width-to-height ratio win. For example, if dpToPx yields 160 and 240, the target ratio
        // is 0.67.
        Camera.Size choose = chooseBestSize(true, DisplayUtil.dpToPx(80.0F), DisplayUtil.dpToPx(120.0F),
                parameters.getSupportedPreviewSizes());

        parameters.setPreviewSize(choose.width, choose.height);
        camera.setParameters(parameters);
        // 设置预览方向
        CameraManager.setCameraDisplayOrientation(context, cameraManager.getCameraId(), camera);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Releasing clears the frame callback first, and setting the field to null makes later
        // setPortrait calls do nothing.
        cameraManager.releaseCamera(camera);
        camera = null;
        previewing = false;
    }

}
