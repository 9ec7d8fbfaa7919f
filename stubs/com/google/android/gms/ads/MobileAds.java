// Stand-in for Google Mobile Ads (AdMob): SDK start, the request configuration and the ad inspector.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.internal.AdServing;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MobileAds {
    private static volatile RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    /**
     * Starts the SDK; the listener gets the state of each adapter (here only the SDK's own) on the
     * main looper.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        long start = SystemClock.uptimeMillis();
        AdServing.post(() -> {
            int latency = (int) (SystemClock.uptimeMillis() - start);
            Map<String, AdapterStatus> statusMap = new HashMap<>();
            statusMap.put(MobileAds.class.getName(), new AdapterStatus() {
                @Override
                public String getDescription() {
                    return "Ready";
                }

                @Override
                public int getLatency() {
                    return latency;
                }
            });
            Map<String, AdapterStatus> adapters = Collections.unmodifiableMap(statusMap);
            if (listener != null) listener.onInitializationComplete(() -> adapters);
        });
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        // The configuration is only stored; nothing in this stub reads it, unlike the SDK, which
        // applies it to every later ad request.
        requestConfiguration = configuration;
    }

    /**
     * There is no inspector screen here: the opening is logged (tag "MobileAds") and the listener is
     * told at once (on the main looper) that it closed.
     */
    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        Log.i("MobileAds", "openAdInspector");
        AdServing.post(() -> listener.onAdInspectorClosed(null));
    }
}
