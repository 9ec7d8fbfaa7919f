// Stand-in for Google Mobile Ads (AdMob): a loaded full-screen interstitial, shown once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.internal.AdServing;

public class InterstitialAd {
    /** Estimated earnings of one impression. */
    private static final long VALUE_MICROS = 8000;

    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    private InterstitialAd(String adUnitId, ResponseInfo responseInfo) {
        this.adUnitId = adUnitId;
        this.responseInfo = responseInfo;
    }

    /** Answers on the main looper: an ad, or an invalid request for an empty ad unit id. */
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        AdServing.load(adUnitId, callback, info -> new InterstitialAd(adUnitId, info));
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public void show(Activity activity) {
        // The activity is ignored and nothing is drawn, unlike the SDK, which presents the ad over
        // that activity.
        AdServing.show(shown, fullScreenContentCallback, onPaidEventListener, VALUE_MICROS, null);
        shown = true;
    }
}
