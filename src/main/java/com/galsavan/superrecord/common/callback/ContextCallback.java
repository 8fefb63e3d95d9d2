package com.galsavan.superrecord.common.callback;

import android.content.Context;

/**
 * A check that needs a context, and the action that makes it pass.
 */
public interface ContextCallback {
    boolean isReady(Context context);

    void onContext(Context context);
}
