// Stand-in for the Facebook SDK's AppEventsLogger: records each app event in the log (tag "AppEventsLogger").
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Only logged here; the Facebook SDK sends the event to its servers.
     */
    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i(TAG, "logEvent: " + eventName + " valueToSum=" + valueToSum + " " + parameters);
    }
}
