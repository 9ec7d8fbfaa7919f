// Stand-in for Unity: the player's native bridge. A message for a GameObject becomes one log line
// with tag "UnitySendMessage": object, method and message separated by tabs.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static final String TAG = "UnitySendMessage";

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + "\t" + method + "\t" + message);
    }
}
