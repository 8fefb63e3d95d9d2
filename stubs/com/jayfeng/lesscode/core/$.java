// Stand-in for lesscode-core's init builder (com.jayfeng.lesscode.core.$), written from its caller:
// $.getInstance().context(context).log(log, tag).build() keeps the app context that ToastLess and
// NetworkLess use.
package com.jayfeng.lesscode.core;

import android.content.Context;

public class $ {

    private static final $ instance = new $();

    static Context appContext;
    static boolean logEnabled;
    static String logTag;

    private Context context;
    private boolean log;
    private String tag;

    private $() {
    }

    public static $ getInstance() {
        return instance;
    }

    public $ context(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    public $ log(boolean log, String tag) {
        this.log = log;
        this.tag = tag;
        return this;
    }

    public void build() {
        appContext = context;
        logEnabled = log;
        logTag = tag;
    }
}
