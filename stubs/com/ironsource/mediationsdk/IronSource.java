// Stand-in for the IronSource mediation SDK: the activity lifecycle hooks, which have nothing to do here.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    private IronSource() {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
