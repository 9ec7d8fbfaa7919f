/*
 * Keeps a weak reference to the last activity passed to init, so static code can reach it without
 * keeping it from being collected.
 */
package app.util;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Holds the SDK's activity for code that is reached without one (push messages, order counts,
 * ad error texts).
 */
public final class AppContextHolder {
    /**
     * Starts out holding null, so getActivity returns null until init, and returns null again once
     * the activity is collected.
     */
    private static WeakReference<Activity> activityRef = new WeakReference<>(null);

    public static void init(Activity activity) {
        // Each call replaces the previous reference.
        activityRef = new WeakReference<>(activity);
    }

    public static Activity getActivity() {
        return activityRef.get();
    }

    /**
     * The application context, or null before init.
     */
    public static Context getContext() {
        Activity activity = getActivity();
        return activity == null ? null : activity.getApplicationContext();
    }
}
