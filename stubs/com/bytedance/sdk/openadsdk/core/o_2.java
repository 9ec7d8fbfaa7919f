// Stand-in for part of the Pangle (bytedance openadsdk) core, under the obfuscated name the code uses:
// a() is the application context, d() the settings that say which device values may be read.
package com.bytedance.sdk.openadsdk.core;

import android.app.ActivityThread;
import android.content.Context;

public class o_2 {
    private static final o_2 SETTINGS = new o_2();

    private o_2() {
    }

    public static Context a() {
        return ActivityThread.currentApplication();
    }

    public static o_2 d() {
        return SETTINGS;
    }

    /** Whether the named device value may be read; nothing is turned off here. */
    public boolean A(String key) {
        return true;
    }
}
