/*
 * Caches display metrics in static fields and offers device helpers: dp-to-pixel conversion, a
 * free-space check on external storage, and bringing the app's task to the front. The static
 * initializer fills the fields once from the application instance, and they are filled again
 * whenever initMetrics is called with a non-null context.
 */
package com.galsavan.superrecord.util;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.galsavan.superrecord.SuperRecordApplication;

import java.util.List;

public final class DisplayUtil {
    public static  int screenWidth;
    public static  int screenHeight;
    public static  float density;
    public static  float scaledDensity;
    public static  int densityDpi;

    static {
        // Runs on first use of the class; if the application instance is still null, initMetrics
        // returns early, every field stays 0 and dpToPx returns 0.
        initMetrics(SuperRecordApplication.getInstance());
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dpToPx(float dpValue) {
        // Adds 0.5 before truncating, which rounds to the nearest pixel: 10 dp at density 2.75 is
        // 27.5 + 0.5, giving 28 px.
        return (int) (dpValue * density + 0.5f);
    }

    public static void initMetrics(Context context) {
        if (context == null) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Real metrics give the full display size, including the areas taken by system bars.
        wm.getDefaultDisplay().getRealMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
        scaledDensity = metrics.scaledDensity;
        densityDpi = metrics.densityDpi;
    }

    /**
     * check out the sdcard remaining storage
     *
     * @param size
     * @return true 表示空间足够，否则不够
     */
    public static boolean hasEnoughSpace(Context context, long size) {
        // context is not used; the check is made against the primary external storage directory.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().toString());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Free bytes are available blocks times block size, for example 1000 × 4096 = 4,096,000; a
        // request equal to that still returns true.
        long remainSize = availableBlocks * blockSize;
        return remainSize >= size ? true : false;
    }

    /**
     * 将Application切换到前台显示
     */
    public static void bringAppToFront(Context context) {
        // Does nothing when AppLifecycle already reports that the app is in the foreground.
        if (AppLifecycle.getInstance().isForeground()) {
            return;
        }
        try {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0以上
                // Moves the first task whose base intent belongs to this package to the front,
                // then stops.
                List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
                if (appTasks == null || appTasks.isEmpty()) {
                    return;
                }
                for (int i = 0; i < appTasks.size(); i++) {
                    ActivityManager.AppTask task = appTasks.get(i);
                    ComponentName component = task.getTaskInfo().baseIntent.getComponent();
                    if (component != null
                            && TextUtils.equals(component.getPackageName(), context.getPackageName())) {
                        task.moveToFront();
                        return;
                    }
                }
            } else {
                // Looks at up to 100 running tasks and sends an intent for every task whose base
                // activity is in this package. The intent targets the top activity when it is also
                // in the package, and the base activity otherwise; FLAG_ACTIVITY_SINGLE_TOP reuses
                // the target if it is already on top.
                List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(100);
                if (tasks == null || tasks.isEmpty()) {
                    return;
                }
                for (int i = 0; i < tasks.size(); i++) {
                    ActivityManager.RunningTaskInfo taskInfo = tasks.get(i);
                    ComponentName component = taskInfo.baseActivity;
                    ComponentName topActivity = taskInfo.topActivity;
                    if (component.getPackageName().equals(context.getPackageName())) {
                        Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        if (!topActivity.getPackageName().equals(context.getPackageName())) {
                            intent.setComponent(component);
                        } else {
                            intent.setComponent(topActivity);
                        }
                        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        try {
                            pending.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }
}
