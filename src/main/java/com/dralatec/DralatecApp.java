/*
 * Stores the application context in a static field when the app is created, and KeyValueStorage
 * and HighwayRequests read it from there. A lifecycle listener keeps a static count of started
 * activities and posts foreground and background events on the shared bus when that count changes
 * between zero and one.
 */
package com.dralatec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dralatec.events.AppToBackgroundEvent;
import com.dralatec.events.AppToForegroundEvent;

/**
 * The application class: gives the SDK its context and follows whether the app is in the
 * foreground.
 */
public class DralatecApp extends Application {
    /**
     * Null until onCreate runs, so KeyValueStorage throws NullPointerException if it is used
     * before that.
     */
    private static Context context = null;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        registerActivityLifecycleCallbacks(new ForegroundService());
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Counts the started activities: the first one to start posts AppToForegroundEvent, the last
     * one to stop posts AppToBackgroundEvent.
     */
    public static class ForegroundService implements ActivityLifecycleCallbacks {
        /**
         * Static, so the count is shared by every instance. It goes up on each start and down on
         * each stop.
         */
        private static int startedActivities = 0;

        public static boolean isForeground() {
            return startedActivities > 0;
        }

        public static boolean isBackground() {
            return !isForeground();
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The post-increment compares the old count: going from 0 to 1 posts the event, and
            // going from 1 to 2 posts nothing.
            if (startedActivities++ == 0) {
                BusProvider.getInstance().post(new AppToForegroundEvent());
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The pre-decrement compares the new count: only going from 1 to 0 posts the event.
            if (--startedActivities == 0) {
                BusProvider.getInstance().post(new AppToBackgroundEvent());
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
