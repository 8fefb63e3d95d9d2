/*
 * Attaches one CameraSurfaceCallback to a SurfaceView's holder, so that the view's surface
 * lifecycle opens, previews and releases the camera, and passes orientation changes on to that
 * callback.
 */
package com.galsavan.superrecord.camera;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/* 相机预览的控制器，统一控制相机预览 */
public class PreviewController {

    CameraSurfaceCallback callback = new CameraSurfaceCallback();

    SurfaceHolder holder;

    Context context;

    SurfaceView surfaceView;

    public void startPreview(Context context, final SurfaceView surfaceView) {
        this.context = context;
        this.surfaceView = surfaceView;
        holder = surfaceView.getHolder();
        holder.addCallback(callback);
        // Push-buffer type was needed for camera previews on older platform releases; later
        // releases set it on their own.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        callback.setContext(context);
    }

    /**
     * Has no effect until the surface exists and a camera is open.
     */
    public void setPortrait(boolean portrait) {
        callback.setPortrait(portrait);
    }
}
