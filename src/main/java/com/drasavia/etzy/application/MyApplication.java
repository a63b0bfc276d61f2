/*
 * Runs once per process before any activity. It records the screen size in pixels, initializes
 * xUtils and the logger, and counts started activities through lifecycle callbacks, so other code
 * can tell whether any screen is visible.
 */
package com.drasavia.etzy.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import org.xutils.x;

public class MyApplication extends Application {

    /** Screen size in pixels. */
    public static int SCREEN_W;
    public static int SCREEN_H;
    /** Activities started and not yet stopped (more than 0: the app is in front). */
    public static int mActivityCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // The size is read only at startup and not updated on rotation, so width and height follow
        // the orientation in which the process started.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        SCREEN_W = metrics.widthPixels;
        SCREEN_H = metrics.heightPixels;

        x.Ext.init(this);
        Logger.addLogAdapter(new AndroidLogAdapter());

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Start and stop come in pairs for each activity, so the count returns to 0 once
                // every activity is stopped. While one activity opens another, both are counted
                // for a moment.
                mActivityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mActivityCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
