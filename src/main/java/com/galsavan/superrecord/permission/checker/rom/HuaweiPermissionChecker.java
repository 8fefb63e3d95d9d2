package com.galsavan.superrecord.permission.checker.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Opens Huawei's phone manager screen for apps that may draw over others.
 */
public class HuaweiPermissionChecker extends DefaultPermissionChecker {

    @Override
    protected Intent getRomIntent(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity"));
        return intent;
    }
}
