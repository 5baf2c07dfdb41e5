/*
 * Keeps a process-wide handle to the running Application and a list of activities that add
 * themselves, so exit() can finish every added page at once.
 */
package com.bravavan.sweetpraise;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
    private static App instance;
    private List<Activity> activityList = new ArrayList<>();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance() returns null until this line runs.
        instance = this;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * 关闭所有页面
     */
    public void exit() {
        // Only pages not already finishing get finish() called. The clear() afterwards drops every
        // reference, so a later exit() starts from an empty list.
        for (Activity activity : activityList) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityList.clear();
    }
}
