// Stand-in for tapjoy's core activity tracker: counts the activities that are started and not yet stopped.
package com.tapjoy.core;

import android.app.Activity;

public final class ActivityTracker {
  public static int startedActivities;

  public static synchronized void onActivityStart(Activity activity) {
    startedActivities++;
  }

  public static synchronized void onActivityStop(Activity activity) {
    startedActivities--;
  }
}
