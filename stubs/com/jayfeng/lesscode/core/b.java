// Stand-in for lesscode-core's toast helper (com.jayfeng.lesscode.core.b): a short toast through the
// app context kept by a, shown on the main thread.
package com.jayfeng.lesscode.core;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class b {

    public static void a(final String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(a.appContext, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(
                    () -> Toast.makeText(a.appContext, text, Toast.LENGTH_SHORT).show());
        }
    }
}
