/*
 * Receives the rewarded-ad load result and stores the ad in the shared RewardedHolder for a later
 * showAd before reporting ON_LOADED. A failure reports ON_FAILED with the wrapped LoadAdError and
 * leaves the holder untouched.
 */
package ads.admob;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.utils.Util;

import ads.event.AdEvent;
import ads.event.AdEventCallback;

public final class RewardedLoadCallback extends RewardedAdLoadCallback
{
    public final RewardedHolder holder;
    public final AdEventCallback callback;

    public RewardedLoadCallback(RewardedHolder holder, AdEventCallback callback)
    {
        this.holder = holder;
        this.callback = callback;
    }

    public final void onAdLoaded(@NonNull RewardedAd rewardedAd)
    {
        holder.ad = rewardedAd;
        Util.log("RewardedAd load mediation: " + (holder.ad != null?  holder.ad.getResponseInfo().getMediationAdapterClassName(): null));
        callback.onEvent(AdEvent.ON_LOADED, PPAdError.noError());
    }

    @Override
    public final void onAdFailedToLoad(@NonNull LoadAdError loadAdError)
    {
        callback.onEvent(AdEvent.ON_FAILED, PPAdError.init(loadAdError));
    }
}
