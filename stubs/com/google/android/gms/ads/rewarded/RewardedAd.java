// Stand-in for Google Mobile Ads (AdMob): a loaded rewarded ad, shown once; the user earns its reward
// before the ad is dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.internal.AdServing;

public class RewardedAd {
    /** Estimated earnings of one impression. */
    private static final long VALUE_MICROS = 15000;
    private static final int REWARD_AMOUNT = 1;
    private static final String REWARD_TYPE = "reward";

    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    private RewardedAd(String adUnitId, ResponseInfo responseInfo) {
        this.adUnitId = adUnitId;
        this.responseInfo = responseInfo;
    }

    /** Answers on the main looper: an ad, or an invalid request for an empty ad unit id. */
    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        AdServing.load(adUnitId, callback, info -> new RewardedAd(adUnitId, info));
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

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // The reward is always 1 of type "reward" here, while the SDK gives the amount and type
        // set for the ad unit.
        RewardItem item = new RewardItem() {
            @Override
            public int getAmount() {
                return REWARD_AMOUNT;
            }

            @Override
            public String getType() {
                return REWARD_TYPE;
            }
        };
        AdServing.show(shown, fullScreenContentCallback, onPaidEventListener, VALUE_MICROS,
                listener == null ? null : () -> listener.onUserEarnedReward(item));
        shown = true;
    }
}
