/*
 * Reads and writes app settings in the SuperRecord preferences file, and keeps the logged-in User
 * as a serialized object in a separate UserName file through ObjectPrefs. Login state is worked
 * out rather than stored: isLoggedIn is true only when a saved User exists and its token is not
 * empty. logout clears the user by saving null.
 */
package com.galsavan.superrecord.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galsavan.superrecord.bean.User;
import com.jayfeng.lesscode.core.ToastLess;

/* 用户相关的配置存取工具类 */
public class UserPrefs {

    public static void logout(Activity activity) {
        saveUser(activity, null);
        ToastLess.$("退出成功！");
    }

    public static void saveVideoQuality(Context context, int quality) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SuperRecord", Context.MODE_PRIVATE).edit();
        editor.putInt("video_quality", quality);
        // apply writes in the background, whereas ObjectPrefs.writeObject, used for the user,
        // commits right away.
        editor.apply();
    }

    public static void saveUser(Context context, User user) {
        ObjectPrefs.writeObject(context, user, "UserName", "UserKey");
    }

    public static void saveFirstLaunch(Context context, boolean first) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SuperRecord", Context.MODE_PRIVATE).edit();
        editor.putBoolean("first", first);
        editor.apply();
    }

    public static boolean isFirstLaunch(Context context) {
        // Gives true until saveFirstLaunch stores a value.
        return context.getSharedPreferences("SuperRecord", Context.MODE_PRIVATE).getBoolean("first", true);
    }

    public static int getVideoQuality(Context context) {
        // Gives 1 when no quality has been saved.
        return context.getSharedPreferences("SuperRecord", Context.MODE_PRIVATE).getInt("video_quality", 1);
    }

    public static boolean isVoiceEnabled(Context context) {
        // Gives false when voiceState was never stored.
        return context.getSharedPreferences("SuperRecord", Context.MODE_PRIVATE).getBoolean("voiceState", false);
    }

    public static void clearVivoTip(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SuperRecord", Context.MODE_PRIVATE).edit();
        editor.putBoolean("vivotip", false);
        editor.apply();
    }

    public static User getUser(Context context) {
        if (context == null) {
            return null;
        }
        return (User) ObjectPrefs.readObject(context, "UserName", "UserKey");
    }

    public static String getToken(Context context) {
        User userModel = getUser(context);
        if (userModel == null) {
            return "";
        }
        // A saved user whose token is null also makes isLoggedIn false, because TextUtils.isEmpty
        // treats null as empty.
        return userModel.token;
    }

    public static boolean isLoggedIn(Context context) {
        return !TextUtils.isEmpty(getToken(context));
    }
}
