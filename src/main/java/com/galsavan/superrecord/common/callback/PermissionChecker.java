package com.galsavan.superrecord.common.callback;

import android.content.Context;

/**
 * A check that needs a context, and the action that makes it pass.
 */
public interface PermissionChecker {
    boolean hasPermission(Context context);

    void requestPermission(Context context);
}
