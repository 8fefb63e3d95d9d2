/*
 * Builds the two overlay-permission prompts: a generic one, and a variant with HTML tip text that
 * the helper uses on some Vivo devices. Each button first dismisses the dialog. It then either
 * invokes the caller's PermissionCallback or hands off to FloatPermissionHelper to request the
 * permission. In the Vivo variant, either button also calls UserPrefs.clearVivoTip.
 */
package com.galsavan.superrecord.importer;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.View;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.data.UserPrefs;
import com.galsavan.superrecord.dialog.BaseMaterialDialog;

public class FloatPermissionDialog {
    /**
     * 通用的悬浮窗权限对话框
     *
     * @param context  上下文
     * @param cancelText 取消按钮的文本
     * @param callback 按钮点击后的回调
     */
    public static void showFloatPermissionDialog(final Context context, String cancelText, final PermissionCallback callback) {
        BaseMaterialDialog dialog = new BaseMaterialDialog(context);
        dialog.setTitleText("悬浮窗权限");
        dialog.setContent("检测到您的手机未授予悬浮窗权限，请您前往开启悬浮窗权限后才能使用悬浮窗控制功能！");

        // The callback runs only from this left (cancel) button; the settings button never invokes
        // it.
        dialog.setLeftButton(cancelText, view -> dismissAndCallback(dialog, callback,view));
        dialog.setRightButton(R.string.go_to_set, view -> dismissAndRequestPermission(dialog, context,view));
        dialog.show();
    }

    /**
     * 显示vivo设备的悬浮窗权限对话框
     *
     * @param context 上下文
     * @param callback 按钮点击后的回调
     */
    public static void showVivoPermissionDialog(final Context context, String btnLeft, final PermissionCallback callback) {
        BaseMaterialDialog dialog = new BaseMaterialDialog(context);
        dialog.setTitleText("悬浮窗权限");
        // API 23 and below get one tip string and newer versions get the other; both are parsed as
        // HTML.
        dialog.setContent(Html.fromHtml(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
                ? context.getResources().getString(R.string.vivo_float_tip)
                : context.getResources().getString(R.string.vivo_float_tip_1)));

        // Both buttons clear the Vivo tip preference before acting, so that step happens whichever
        // choice the user makes.
        dialog.setLeftButton(btnLeft, view -> dismissAndNotify(dialog, context, view, callback));
        dialog.setRightButton(R.string.go_to_set, view -> openSettingsAndDismiss(dialog, context, view));
        dialog.show();
    }

    private static void dismissAndCallback(BaseMaterialDialog dialog, PermissionCallback callback, View view) {
        dialog.dismiss();
        // A null callback is allowed; the dialog is still dismissed.
        if (callback != null) {
            callback.onConfirm();
        }
    }

    private static void dismissAndNotify(BaseMaterialDialog dialog, Context context, View view, PermissionCallback callback) {
        dialog.dismiss();
        UserPrefs.clearVivoTip(context);
        if (callback != null) {
            callback.onConfirm();
        }
    }

    private static void dismissAndRequestPermission(BaseMaterialDialog dialog, Context context, View view) {
        dialog.dismiss();
        FloatPermissionHelper.requestFloatPermission(context);
    }

    private static void openSettingsAndDismiss(BaseMaterialDialog dialog, Context context, View view) {
        dialog.dismiss();
        UserPrefs.clearVivoTip(context);
        // This is the same request as dismissAndRequestPermission, since
        // openFloatPermissionSettings just calls requestFloatPermission.
        FloatPermissionHelper.openFloatPermissionSettings(context);
    }

    /**
     * 权限回调接口
     */
    public interface PermissionCallback {
        void onConfirm();
    }
}
