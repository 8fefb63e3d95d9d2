/*
 * Gives DefaultPermissionChecker the Flyme security app's permission screen as the maker intent.
 * The base class starts it only when it resolves, else it falls back to the system screens.
 */
package com.galsavan.superrecord.permission.checker.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Opens Flyme's app permission screen for this app.
 */
public class MeizuPermissionChecker extends DefaultPermissionChecker {

    @Override
    protected Intent getRomIntent(Context context) {
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.setComponent(new ComponentName("com.meizu.safe",
                "com.meizu.safe.security.AppSecActivity"));
        // The app's package goes under the "packageName" key so the screen opens on this app.
        intent.putExtra("packageName", context.getPackageName());
        return intent;
    }
}
