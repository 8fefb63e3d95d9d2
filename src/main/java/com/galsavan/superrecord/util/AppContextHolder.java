/*
 * Holds one application Context in a static field; setAppContext must run before any getAppContext
 * call, which throws NullPointerException while the field is null.
 */
package com.galsavan.superrecord.util;

import android.content.Context;

/**
 * 记录全局 Application Context。
 */
public class AppContextHolder {
/**
 * 全局上下文 Context。
 *
 */
    private static Context appContext;

    public static Context getAppContext() {
        if (appContext == null) {
            throw new NullPointerException(
                    "the context is null,please init AppContextUtil in Application first.");
        }
        return appContext;
    }

    public static void setAppContext(Context ctx) {
        appContext = ctx;
    }

}
