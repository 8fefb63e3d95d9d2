package com.galsavan.superrecord.permission.checker.rom;

import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import com.galsavan.superrecord.common.callback.PermissionChecker;

import java.lang.reflect.Method;

/**
 * Overlay permission check for any phone: from API 23 Settings.canDrawOverlays, below it the
 * SYSTEM_ALERT_WINDOW app op. requestPermission opens the maker's overlay screen when a subclass names
 * one and it can be started, else the system overlay screen, else the app's details screen.
 */
public class DefaultPermissionChecker implements PermissionChecker {
    /**
     * AppOpsManager.OP_SYSTEM_ALERT_WINDOW, hidden from the SDK.
     */
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    @Override
    public boolean hasPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Before app ops the permission was granted on install.
            return true;
        }
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOp = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            int mode = (Integer) checkOp.invoke(manager, OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void requestPermission(Context context) {
        Intent romIntent = getRomIntent(context);
        if (romIntent != null && context.getPackageManager().resolveActivity(romIntent, 0) != null
                && startSettings(context, romIntent)) {
            return;
        }
        Uri packageUri = Uri.parse("package:" + context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && startSettings(context, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri))) {
            return;
        }
        startSettings(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri));
    }

    /**
     * The maker's own overlay-permission screen; none for other makers.
     */
    protected Intent getRomIntent(Context context) {
        return null;
    }

    private static boolean startSettings(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }
}
