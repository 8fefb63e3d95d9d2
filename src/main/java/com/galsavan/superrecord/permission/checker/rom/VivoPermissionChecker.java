/*
 * Gives DefaultPermissionChecker vivo's permission manager detail screen as the maker intent, with
 * the system screens as fallback.
 */
package com.galsavan.superrecord.permission.checker.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Opens vivo's permission manager page for this app.
 */
public class VivoPermissionChecker extends DefaultPermissionChecker {

    @Override
    protected Intent getRomIntent(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity"));
        // The screen reads the package from the all-lowercase "packagename" key.
        intent.putExtra("packagename", context.getPackageName());
        return intent;
    }
}
