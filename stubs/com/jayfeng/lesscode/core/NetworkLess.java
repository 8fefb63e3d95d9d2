// Stand-in for lesscode-core's NetworkLess (com.jayfeng.lesscode.core): online check through the
// app context kept by $.
package com.jayfeng.lesscode.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkLess {

    /** True when the active network is connected. */
    public static boolean $online() {
        ConnectivityManager manager =
                (ConnectivityManager) $.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
