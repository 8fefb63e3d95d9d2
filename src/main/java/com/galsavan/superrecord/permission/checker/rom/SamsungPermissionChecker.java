/*
 * Gives DefaultPermissionChecker the settings app's draw-over-apps activity as the maker intent.
 * When it does not resolve, the base class falls back to the system screens.
 */
package com.galsavan.superrecord.permission.checker.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the settings app's draw-over-apps screen for this app.
 */
public class SamsungPermissionChecker extends DefaultPermissionChecker {

    @Override
    protected Intent getRomIntent(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.android.settings",
                "com.android.settings.Settings$AppDrawOverlaySettingsActivity"));
        // The package URI in the intent data picks this app's entry.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        return intent;
    }
}
