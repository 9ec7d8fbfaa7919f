/*
 * Lazily creates one shared tracker whose only job is to raise the loading overlay when sign-in
 * begins.
 */
package app.platform;

import android.app.Activity;

import app.ui.LoadingManager;

/**
 * Marks a sign-in screen as started: the loading overlay stays up until its result arrives
 * (NativeManager.onActivityResult hides it on request 10021).
 */
public final class LoginTracker {

    private static volatile LoginTracker instance;

    public static LoginTracker getInstance() {
        // Double-checked locking; the volatile field makes the fully built instance visible to
        // other threads.
        if (instance == null) {
            synchronized (LoginTracker.class) {
                if (instance == null) {
                    instance = new LoginTracker();
                }
            }
        }
        return instance;
    }

    public void onLoginStarted(Activity activity) {
        // LoadingManager posts to the UI thread, so this may be called from any thread; a null
        // activity is ignored.
        LoadingManager.getInstance().show(activity);
    }
}
