/*
 * Mutable state for one interstitial: InterstitialLoadCallback stores the loaded ad, and
 * InterstitialContentCallback sets shown and clears ad after a dismissal or a failed show.
 * finalize only logs at collection.
 */
package ads.admob;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.seldalia.nativesdk.utils.Util;

public final class InterstitialHolder
{
    public final long creationTime = Util.timestamp();

    @Nullable
    public InterstitialAd ad = null;
    public boolean shown = false;

    public InterstitialHolder()
    {
        Util.randomName("it_");
    }

    @Override
    public final void finalize() throws Throwable
    {
        super.finalize();
        Util.log("PPInterstitialAd finalize");
    }
}
