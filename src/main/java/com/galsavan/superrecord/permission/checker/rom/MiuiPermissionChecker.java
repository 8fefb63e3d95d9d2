/*
 * Gives DefaultPermissionChecker MIUI's security center permission editor as the maker intent. If
 * that activity does not resolve or fails to start, the base class uses the system screens.
 */
package com.galsavan.superrecord.permission.checker.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Opens MIUI's permission editor for this app.
 */
public class MiuiPermissionChecker extends DefaultPermissionChecker {

    @Override
    protected Intent getRomIntent(Context context) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setComponent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity"));
        // The editor reads the target package from the "extra_pkgname" key.
        intent.putExtra("extra_pkgname", context.getPackageName());
        return intent;
    }
}
