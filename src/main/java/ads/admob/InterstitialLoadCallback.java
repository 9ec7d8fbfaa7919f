/*
 * Receives the interstitial load result and stores the ad in the shared InterstitialHolder before
 * reporting ON_LOADED, so a listener reacting to that event can find it there. A failure reports
 * ON_FAILED with the wrapped LoadAdError and leaves holder.ad unchanged.
 */
package ads.admob;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.utils.Util;

import ads.event.AdEvent;
import ads.event.AdEventCallback;

public final class InterstitialLoadCallback extends InterstitialAdLoadCallback
{
    public final InterstitialHolder holder;
    public final AdEventCallback callback;

    public InterstitialLoadCallback(InterstitialHolder holder, AdEventCallback callback)
    {
        this.holder = holder;
        this.callback = callback;
    }

    @Override
    public final void onAdLoaded(@NonNull InterstitialAd interstitialAd)
    {
        holder.ad = interstitialAd;
        // holder.ad was just assigned from a @NonNull parameter, so the null branch only guards
        // the log text.
        Util.log("PPInterstitialAd load mediation: " + (holder.ad != null?  holder.ad.getResponseInfo().getMediationAdapterClassName(): null));
        callback.onEvent(AdEvent.ON_LOADED, PPAdError.noError());
    }

    @Override
    public final void onAdFailedToLoad(@NonNull LoadAdError loadAdError)
    {
        callback.onEvent(AdEvent.ON_FAILED, PPAdError.init(loadAdError));
    }
}
