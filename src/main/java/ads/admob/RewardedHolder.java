/*
 * Holds one loaded RewardedAd and shows it, turning the SDK's full-screen and reward callbacks
 * into AdEvents for a callback supplied by the caller. RewardedLoadCallback fills ad. showAd
 * installs a fresh FullScreenContentCallback, clears rewarded and calls show, and the reward
 * listener sets rewarded through grantReward. On dismissal, rewarded decides between ON_CLOSED and
 * ON_FAILED. Both a dismissal and a failed show drop ad, so another load is needed before the next
 * show.
 */
package ads.admob;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.utils.Util;

import ads.event.AdEvent;
import ads.event.AdEventCallback;

public final class RewardedHolder
{
    public final long creationTime = Util.timestamp();

    @Nullable
    public RewardedAd ad = null;
    public boolean rewarded = false;

    public RewardedHolder()
    {
        Util.randomName("rw_");
    }

    private void grantReward(AdEventCallback callback, RewardItem rewardItem)
    {
        Util.log("onReward: " + rewardItem.getAmount() + " Type: " + rewardItem.getType());
        // Set before ON_REWARD is sent, so a listener reading rewarded during that event already
        // sees true.
        rewarded = true;
        callback.onEvent(AdEvent.ON_REWARD, PPAdError.noError());
    }

    public final void showAd(
        @NonNull final Activity activity,
        @NonNull final AdEventCallback callback)
    {
        // With no loaded ad, the caller gets ON_FAILED with ERROR_AD_NOT_LOAD at once and no show
        // is attempted.
        if (ad == null)
        {
            callback.onEvent(AdEvent.ON_FAILED, PPAdError.error(PPAdError.ERROR_AD_NOT_LOAD));
            return;
        }

        // Installed before show so that this show's open, dismiss and failure events reach this
        // call's callback, which is captured here rather than stored in a field.
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public final void onAdShowedFullScreenContent()
            {
                Util.log("RewardedAd show mediation: " + (ad != null?  ad.getResponseInfo().getMediationAdapterClassName(): null));
                callback.onEvent(AdEvent.ON_OPENED, PPAdError.noError());
            }

            @Override
            public final void onAdDismissedFullScreenContent()
            {
                Util.log("onAdDismissedFullScreenContent " + (rewarded? "yes": "no"));

                // A dismissal without a reward is reported as ON_FAILED with code -1. rewarded is
                // reset before each show, so only this show's reward counts.
                if (rewarded)
                    callback.onEvent(AdEvent.ON_CLOSED, PPAdError.noError());
                else
                    callback.onEvent(AdEvent.ON_FAILED, PPAdError.error(PPAdError.ERROR_AD_NOT_FINISH));

                // Cleared after the event whatever the outcome, so showAd then reports
                // ERROR_AD_NOT_LOAD until a new load fills ad.
                ad = null;
            }

            @Override
            public final void onAdFailedToShowFullScreenContent(@NonNull AdError adError)
            {
                Util.log("onAdFailedToShowFullScreenContent " + adError.getMessage());
                callback.onEvent(AdEvent.ON_FAILED, PPAdError.init(adError));
                ad = null;
            }
        });

        rewarded = false;
        // If the reward arrives before dismissal, the caller sees ON_REWARD and then ON_CLOSED.
        ad.show(activity, item -> grantReward(callback, item));
    }

    @Override
    public final void finalize() throws Throwable
    {
        super.finalize();
        Util.log("PPRewardedAd finalize hash: " + hashCode());
    }
}
