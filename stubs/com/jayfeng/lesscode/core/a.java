// Stand-in for lesscode-core's init builder (com.jayfeng.lesscode.core.a), written from its caller:
// a.a().a(context).a(log, tag).b() keeps the app context that b and NetworkLess use.
package com.jayfeng.lesscode.core;

import android.content.Context;

public class a {

    private static final a instance = new a();

    static Context appContext;
    static boolean logEnabled;
    static String logTag;

    private Context context;
    private boolean log;
    private String tag;

    private a() {
    }

    public static a a() {
        return instance;
    }

    public a a(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    public a a(boolean log, String tag) {
        this.log = log;
        this.tag = tag;
        return this;
    }

    public void b() {
        appContext = context;
        logEnabled = log;
        logTag = tag;
    }
}
