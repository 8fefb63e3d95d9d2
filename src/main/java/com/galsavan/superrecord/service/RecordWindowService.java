/*
 * Bound service that lets clients show and hide the app's floating windows through
 * FloatWindowManager, passing itself as the Context. A client binds, receives a RecordWindowBinder
 * from onBind, and calls getService to reach the show and remove methods directly. The mini
 * control and camera windows are shown only when they are not already showing, so repeated calls
 * do not add duplicates, while the capture window call has no such guard. Destroying the service
 * asks FloatWindowManager to hide all windows.
 */
package com.galsavan.superrecord.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.galsavan.superrecord.bean.RecordingSummary;
import com.galsavan.superrecord.importer.FloatWindowManager;

public class RecordWindowService extends Service {

    public void showRecordWindow() {
        if (!FloatWindowManager.isMiniControlWindowShowing())
            FloatWindowManager.showMiniControlWindow(RecordWindowService.this);
    }

    public void showCaptureWindow(Bitmap fileBitmap, RecordingSummary model) {
        FloatWindowManager.showCaptureWindow(this, fileBitmap, model);
    }

    public void showToast(String message) {
        FloatWindowManager.showToast(this, message);
    }

    public void removeCameraWindow() {
        FloatWindowManager.hideCameraWindow(this);
    }

    public void removeCaptureWindow() {
        FloatWindowManager.hideCaptureWindow(this);
    }

    public void showCameraWindow() {
        if (!FloatWindowManager.isCameraWindowShowing())
            FloatWindowManager.showCameraWindow(this);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind, and it only hands back this service instance, so
        // the caller must run in the same process to use it.
        return new RecordWindowBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FloatWindowManager.hideAllWindows(this);
    }

    public class RecordWindowBinder extends Binder {
        public RecordWindowService getService(){
            return RecordWindowService.this;
        }
    }

}
