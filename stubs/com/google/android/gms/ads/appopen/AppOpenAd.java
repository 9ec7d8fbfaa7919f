// Stand-in for Google Mobile Ads (AdMob): a loaded app-open ad, shown once.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.internal.AdServing;

public class AppOpenAd {
    /** Estimated earnings of one impression. */
    private static final long VALUE_MICROS = 5000;

    /** The answer to AppOpenAd.load. */
    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }

    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private AppOpenAd() {
    }

    /** Answers on the main looper: an ad, or an invalid request for an empty ad unit id. */
    public static void load(Context context, String adUnitId, AdRequest adRequest, AppOpenAdLoadCallback callback) {
        AdServing.load(adUnitId, callback, info -> new AppOpenAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        // No paid-event listener is passed, since this stub has no setOnPaidEventListener, unlike
        // the SDK's app-open ad, which reports paid events too.
        AdServing.show(shown, fullScreenContentCallback, null, VALUE_MICROS, null);
        shown = true;
    }
}
