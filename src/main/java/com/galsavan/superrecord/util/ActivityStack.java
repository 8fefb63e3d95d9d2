/*
 * Keeps a static, app-wide stack of activities; add and remove ignore null, and currentActivity
 * returns the most recently added one and throws if the stack is empty.
 */
package com.galsavan.superrecord.util;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack {

    public static Stack<Activity> activities = new Stack<>();

    public static Activity currentActivity(){
        return activities.lastElement();
    }

    public static void addActivity(Activity activity){
        if(activity!=null)
            activities.add(activity);
    }

    public static void removeActivity(Activity activity){
        if(activity!=null)
            activities.remove(activity);
    }

}
