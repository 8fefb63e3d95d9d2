/*
 * Thin facade over PermissionUtils and RomUtils for the overlay permission: it checks and requests
 * the permission and picks which prompt dialog to show.
 */
package com.galsavan.superrecord.importer;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.permission.PermissionUtils;
import com.galsavan.superrecord.permission.RomUtils;

public class FloatPermissionHelper {

    /**
     * 显示悬浮窗权限对话框
     *
     * @param context  上下文
     * @param btnLeft  左按钮的文本
     * @param callback 按钮点击后的回调
     */
    public static void showPermissionPrompt(Context context, String btnLeft, FloatPermissionDialog.PermissionCallback callback) {
        // The Vivo dialog is used only on Vivo ROMs running exactly API 22, and every other device
        // gets the generic dialog. A null or empty btnLeft falls back to the cancel string.
        if (RomUtils.isVivo() && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            FloatPermissionDialog.showVivoPermissionDialog(context, TextUtils.isEmpty(btnLeft) ? context.getString(R.string.cancel) : btnLeft, callback);
        } else {
            FloatPermissionDialog.showFloatPermissionDialog(context, TextUtils.isEmpty(btnLeft) ? context.getString(R.string.cancel) : btnLeft, callback);
        }
    }

    /**
     * 检查是否有悬浮窗权限
     *
     * @param context 上下文
     * @return true 如果已有权限，false 否则
     */
    public static boolean hasFloatPermission(Context context) {
        // Delegates directly with no caching, so each call rechecks.
        return PermissionUtils.hasPermission(context);
    }

    /**
     * 请求悬浮窗权限
     *
     * @param context 上下文
     */
    public static void requestFloatPermission(Context context) {
        PermissionUtils.requestPermission(context);
    }

    /**
     * 打开系统设置页面，允许用户开启悬浮窗权限
     *
     * @param context 上下文
     */
    public static void openFloatPermissionSettings(Context context) {
        // Identical to requestFloatPermission; no separate settings intent is built here.
        requestFloatPermission(context);
    }

}
