/*
 * Gives DefaultPermissionChecker the ColorOS safe center's floating window list as the maker
 * intent, with the system screens as fallback.
 */
package com.galsavan.superrecord.permission.checker.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Opens ColorOS's floating window list.
 */
public class OppoPermissionChecker extends DefaultPermissionChecker {

    @Override
    protected Intent getRomIntent(Context context) {
        // No action, data or extra is set, so the list opens without this app selected.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.coloros.safecenter",
                "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity"));
        return intent;
    }
}
