// Stand-in for lesscode-core's ToastLess (com.jayfeng.lesscode.core.ToastLess): a short toast through
// the app context kept by $, shown on the main thread.
package com.jayfeng.lesscode.core;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastLess {

    public static void $(final String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText($.appContext, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(
                    () -> Toast.makeText($.appContext, text, Toast.LENGTH_SHORT).show());
        }
    }
}
