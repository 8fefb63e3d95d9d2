package com.galsavan.superrecord.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具类，使用全局 Context。
 */
public class NetworkUtils {

    /**
     * True when the active network is connected. Like SystemUtil.isNetworkConnected, this does
     * not check that the internet is reachable.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppContextHolder.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
