// Stand-in for part of the Pangle (bytedance openadsdk) core, under the obfuscated name the code uses:
// a string store kept in the app's shared preferences.
package com.bytedance.sdk.openadsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

public class c {
    private static final String PREFS_NAME = "openadsdk_core";

    private final SharedPreferences prefs;

    private c(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static c a(Context context) {
        return new c(context);
    }

    public String a(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void b(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
