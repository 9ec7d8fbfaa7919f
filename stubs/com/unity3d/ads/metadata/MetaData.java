// Stand-in for Unity Ads' MetaData: values are collected with set and stored by commit (recorded in memory
// and in the log, tag "UnityAds").
package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetaData {
    private static final String TAG = "UnityAds";
    /** Every committed value, as Unity Ads would read them. */
    private static final Map<String, Object> COMMITTED = new LinkedHashMap<>();

    private final Map<String, Object> values = new LinkedHashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public void commit() {
        synchronized (COMMITTED) {
            COMMITTED.putAll(values);
        }
        Log.i(TAG, "MetaData commit: " + values);
    }
}
