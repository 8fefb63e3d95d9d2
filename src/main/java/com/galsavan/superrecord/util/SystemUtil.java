/*
 * Static helpers: an input restriction for an EditText, a check for any connected network, and a
 * check for a running service by class name.
 */
package com.galsavan.superrecord.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemUtil {
    public static void limitInput(EditText editText) {
        InputFilter[] filters = new InputFilter[2];
        filters[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String text = source.toString();
                Pattern pattern = Pattern.compile("^[a-z0-9A-Z\u4e00-\u9fa5\\-_]+$");
                Matcher matcher = pattern.matcher(text);
                // Returning null keeps the source as typed; returning "" replaces the whole chunk
                // with nothing.
                if (matcher.find()) {
                    return null;
                }
                return "";
            }
        };
        filters[1] = new InputFilter.LengthFilter(14);
        editText.setFilters(filters);
    }

    /**
     * 方法描述：判断网络是否有效
     *
     * @param context Context
     * @return true, if is network connected
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Returns true as soon as any reported network is CONNECTED, whatever its type.
        NetworkInfo[] network = manager.getAllNetworkInfo();
        if (network == null || network.length <= 0) {
            return false;
        }
        for (int i = 0; i < network.length; i++) {
            if (network[i].getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    public static boolean isServiceRunning(Context context, String serviceClassName){
        final ActivityManager activityManager = (ActivityManager) context.getSystemService
                (Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; the match is on the full class name
        // from each service's ComponentName, so callers pass the fully qualified name.
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (services == null || services.size() <= 0) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
