/*
 * Forwards permission checks and requests to one PermissionChecker chosen by
 * PermissionCheckerFactory when the class loads, logging each check's result with the device model
 * and API level.
 */
package com.galsavan.superrecord.permission;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.galsavan.superrecord.common.callback.PermissionChecker;

/**
 * 判断权限的工具类
 */
public class PermissionUtils {

    private static final PermissionChecker checker = PermissionCheckerFactory.create();

    public static boolean hasPermission(Context context) {
        boolean granted= checker.hasPermission(context);
        Log.d("SPA-MyPermission","FWP="+granted+", model"+ Build.MODEL+", api="+ Build.VERSION.SDK_INT);
        return granted;
    }

    public static void requestPermission(Context context) {
        checker.requestPermission(context);
    }
}
