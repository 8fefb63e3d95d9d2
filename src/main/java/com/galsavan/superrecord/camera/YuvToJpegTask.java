/*
 * Background task that turns one raw preview frame into a JPEG at quality 100 and then decodes
 * that JPEG into a bitmap. The frame's size and format come from the camera's parameters as they
 * are when the task runs, not when the frame arrived.
 */
package com.galsavan.superrecord.camera;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;

/* 相机预览回调的帧转 Jpeg 耗时任务 */
public class YuvToJpegTask extends AsyncTask<Void, Void, Object> {

    Camera.Parameters parameters;
    Camera camera;
    private byte[] data;

    YuvToJpegTask(byte[] data, Camera camera) {
        this.data = data;
        this.camera = camera;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        // Returns 0 when there is no camera or its parameters cannot be read, for example after
        // the camera was released; every other path returns null.
        try {
            if (this.camera == null) {
                return 0;
            }
            this.parameters = this.camera.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.parameters == null) {
            return 0;
        }
        int previewFormat = this.parameters.getPreviewFormat();
        int width = this.parameters.getPreviewSize().width;
        int height = this.parameters.getPreviewSize().height;
        // 使用 YuvImage 转换 data 中的帧数据
        Rect rect = new Rect(0, 0, width, height);
        // The crop rect covers the whole frame, so the JPEG has the full preview width and height.
        YuvImage yuvImage = new YuvImage(this.data, previewFormat, width, height, null);
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(rect, 100, byteArrayOutputStream);
            BitmapFactory.decodeByteArray(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
