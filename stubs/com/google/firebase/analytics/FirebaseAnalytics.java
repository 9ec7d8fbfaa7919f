// Stand-in for Firebase Analytics: records events, the user id and user properties in the log
// (tag "FirebaseAnalytics"); a null property value clears the property.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static volatile FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            synchronized (FirebaseAnalytics.class) {
                if (instance == null) {
                    instance = new FirebaseAnalytics();
                }
            }
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "logEvent: " + name + " " + params);
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId: " + id);
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, value == null ? "clearUserProperty: " + name : "setUserProperty: " + name + "=" + value);
    }
}
