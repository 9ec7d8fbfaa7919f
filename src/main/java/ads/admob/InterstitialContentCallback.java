/*
 * Relays the full-screen events of a shown interstitial to an AdEventCallback and records the
 * outcome in the shared InterstitialHolder. Showing sets holder.shown before ON_OPENED is sent.
 * Dismissal and a failed show report ON_CLOSED or ON_FAILED and then clear holder.ad, so the
 * holder stops offering a used ad.
 */
package ads.admob;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.seldalia.nativesdk.admobext.exts.PPAdError;

import ads.event.AdEvent;
import ads.event.AdEventCallback;

public final class InterstitialContentCallback extends FullScreenContentCallback
{
    public final InterstitialHolder holder;
    public final AdEventCallback callback;

    public InterstitialContentCallback(InterstitialHolder holder, AdEventCallback callback)
    {
        this.holder = holder;
        this.callback = callback;
    }

    @Override
    public final void onAdShowedFullScreenContent()
    {
        holder.shown = true;
        callback.onEvent(AdEvent.ON_OPENED, PPAdError.noError());
    }

    @Override
    public final void onAdDismissedFullScreenContent()
    {
        callback.onEvent(AdEvent.ON_CLOSED, PPAdError.noError());
        // Cleared after the callback, so a listener handling ON_CLOSED still finds the ad in the
        // holder.
        holder.ad = null;
    }

    @Override
    public final void onAdFailedToShowFullScreenContent(@NonNull AdError adError)
    {
        callback.onEvent(AdEvent.ON_FAILED, PPAdError.init(adError));
        holder.ad = null;
    }
}
