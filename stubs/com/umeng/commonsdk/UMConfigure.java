// Stand-in for the Umeng analytics SDK's UMConfigure (com.umeng.commonsdk): plain stand-in for an
// analytics service; it keeps the settings and sends nothing.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    private static Context appContext;
    private static int deviceType;
    private static String pushSecret;
    private static boolean logEnabled;

    public static void init(Context context, int type, String secret) {
        appContext = context.getApplicationContext();
        deviceType = type;
        pushSecret = secret;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }
}
