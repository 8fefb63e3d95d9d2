/*
 * Tracks whether the app is in the foreground by counting activities between onActivityStarted and
 * onActivityStopped, on one shared instance that init registers with the Application. The other
 * callbacks do nothing.
 */
package com.galsavan.superrecord.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 应用前后台状态。
 * Counts the started activities of the app: in the foreground while at least one is started.
 * Before init every call reports the background.
 */
public class AppLifecycle implements Application.ActivityLifecycleCallbacks {

    private static final AppLifecycle instance = new AppLifecycle();

    /**
     * The next activity starts before the previous one stops, so switching screens keeps this
     * above zero.
     */
    private int startedCount = 0;

    private AppLifecycle() {
    }

    /**
     * Call once: a second registration would count each start and stop twice.
     */
    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(instance);
    }

    public static AppLifecycle getInstance() {
        return instance;
    }

    public boolean isForeground() {
        return startedCount > 0;
    }

    public boolean isBackground() {
        return startedCount <= 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
