// Stand-in for the Singular SDK (attribution and revenue): records each call in the log (tag "Singular")
// once init has run; calls before init are dropped, as the SDK drops them.
package com.singular.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

public class Singular {
    public static final String TAG = "Singular";

    private static volatile SingularConfig config;

    private Singular() {
    }

    /**
     * Starts the SDK. When the config's intent opened the app with a link, its handler gets the
     * link's "_dl" deep link (else the link itself) and "_p" passthrough on the main looper.
     */
    public static boolean init(Context context, SingularConfig singularConfig) {
        config = singularConfig;
        Log.i(TAG, "init: " + singularConfig);
        Intent intent = singularConfig.linkIntent;
        SingularLinkHandler handler = singularConfig.linkHandler;
        Uri data = intent != null ? intent.getData() : null;
        if (handler != null && data != null && data.isHierarchical()) {
            // Read straight from the link's query; the Singular SDK first resolves a short link
            // through Singular's servers within the config's timeout, which this stub never reads.
            String deeplink = data.getQueryParameter("_dl");
            SingularLinkParams params = new SingularLinkParams(deeplink != null ? deeplink : data.toString(),
                    data.getQueryParameter("_p"));
            new Handler(Looper.getMainLooper()).post(() -> handler.onResolved(params));
        }
        return true;
    }

    public static boolean event(String name) {
        return record("event: " + name);
    }

    public static boolean eventJSON(String name, JSONObject args) {
        return record("event: " + name + " " + args);
    }

    public static boolean revenue(String currency, double amount, Object purchase) {
        return record("revenue: " + amount + " " + currency + " " + purchase);
    }

    public static void adRevenue(SingularAdData data) {
        record("adRevenue: " + data);
    }

    public static void setFCMDeviceToken(String token) {
        record("setFCMDeviceToken: " + token);
    }

    private static boolean record(String line) {
        if (config == null) {
            Log.w(TAG, "not initialized, dropped " + line);
            return false;
        }
        Log.i(TAG, line);
        return true;
    }
}
