// Stand-in for Google Mobile Ads (AdMob): the load and show steps shared by the stand-in's ad classes
// (not a class of the SDK). Every answer is posted to the main looper, as the SDK answers on the main thread.
package com.google.android.gms.ads.internal;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import java.util.function.Function;

public final class AdServing {
    public static final String DOMAIN = "com.google.android.gms.ads";
    /** The adapter that serves every ad here. */
    public static final String ADAPTER_CLASS_NAME = "com.google.ads.mediation.admob.AdMobAdapter";
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Set by a test: the next load fails with this error. */
    public static LoadAdError nextLoadError;
    /** Set by a test: rewarded ads are dismissed before the user earns the reward. */
    public static boolean dismissBeforeReward;

    private AdServing() {
    }

    public static void post(Runnable task) {
        MAIN.post(task);
    }

    /** Null when the ad unit id can be served, else the error of the load. */
    public static LoadAdError checkRequest(String adUnitId) {
        LoadAdError error = nextLoadError;
        nextLoadError = null;
        if (error != null) return error;
        if (TextUtils.isEmpty(adUnitId)) {
            return new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid request: the ad unit ID is empty.", DOMAIN);
        }
        return null;
    }

    public static ResponseInfo newResponseInfo() {
        return new ResponseInfo(ADAPTER_CLASS_NAME);
    }

    /** Answers a full-screen load on the main looper: the new ad, or the request's error. */
    public static <T> void load(String adUnitId, AdLoadCallback<T> callback, Function<ResponseInfo, T> newAd) {
        post(() -> {
            LoadAdError error = checkRequest(adUnitId);
            if (error != null) {
                callback.onAdFailedToLoad(error);
            } else {
                // Every load with a non-empty ad unit id fills here, unlike the SDK, which fetches
                // over the network and can fail with no fill.
                callback.onAdLoaded(newAd.apply(newResponseInfo()));
            }
        });
    }

    /**
     * One show of a full-screen ad: showed, impression (and the paid event), the reward if any,
     * then dismissed, each posted to the main looper. An ad shown before fails to show.
     */
    public static void show(boolean alreadyShown, FullScreenContentCallback callback, OnPaidEventListener paidListener,
                            long valueMicros, Runnable reward) {
        if (alreadyShown) {
            post(() -> {
                if (callback != null) {
                    callback.onAdFailedToShowFullScreenContent(new AdError(FullScreenContentCallback.ERROR_CODE_AD_REUSED,
                            "The ad has already been shown.", DOMAIN));
                }
            });
            return;
        }
        // onAdClicked is never fired by this stub, since nothing is drawn that could be clicked.
        post(() -> {
            if (callback != null) callback.onAdShowedFullScreenContent();
        });
        post(() -> {
            if (callback != null) callback.onAdImpression();
            if (paidListener != null) paidListener.onPaidEvent(estimatedValue(valueMicros));
        });
        if (reward != null && !dismissBeforeReward) post(reward);
        // Dismissal is posted straight after the other events, unlike the SDK, where it waits for
        // the user to close the ad.
        post(() -> {
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }

    public static AdValue estimatedValue(long valueMicros) {
        // Always USD with ESTIMATED precision here; the SDK reports the currency and precision the
        // ad network gives.
        return new AdValue(AdValue.PrecisionType.ESTIMATED, "USD", valueMicros);
    }
}
