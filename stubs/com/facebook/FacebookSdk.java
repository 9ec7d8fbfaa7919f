// Stand-in for the Facebook SDK's FacebookSdk: initialisation has nothing to set up here (the
// login state lives in AccessToken).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /**
     * Empty here, unlike the Facebook SDK, which sets itself up from the app's settings.
     */
    public static void sdkInitialize(Context context) {
    }
}
