/*
 * Bridges AdMob banner callbacks to one AdEventCallback and builds FrameLayout placement
 * parameters for a banner view. A load success goes out as ON_LOADED and a load failure as
 * ON_FAILED with the wrapped LoadAdError; open and close do nothing. The V1 constructor fills
 * callback with a lambda that relays these events to AdMobManager under cbName. The no-argument
 * constructor leaves callback and adView null, so callback must be set before the ad loads.
 * createLayoutParams does not touch any listener state and turns a placement string into margins
 * or gravity.
 */
package ads.admob;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.manager.AdMobManager;
import com.seldalia.nativesdk.utils.Util;

import ads.event.AdEvent;
import ads.event.AdEventCallback;
import app.util.ScreenUtils;

public final class BannerAdListener extends AdListener
{
    public final long creationTime = Util.timestamp();

    @Nullable
    public AdView adView;
    @Nullable
    public AdEventCallback callback;

    public BannerAdListener()
    {
        Util.randomName("bn_");
    }

    // V1 banner: the load result goes to the manager under cbName
    public BannerAdListener(AdMobManager manager, String cbName, AdView adView)
    {
        this();
        this.adView = adView;
        // Only ON_LOADED counts as success; every other event, including ON_FAILED from
        // onAdFailedToLoad, takes the failure branch and calls error.getCode(), so the error
        // passed in must be non-null.
        callback = (event, error) -> {
            if (event == AdEvent.ON_LOADED)
            {
                manager.onBannerAdLoaded(cbName, adView);
                manager.onLoaded(cbName);
            }
            else
            {
                manager.onBannerAdFail(cbName);
                manager.onError(cbName, error.getCode());
            }
        };
    }

    // "size:x,y,width,height" (',' or 'x' as separator) places the banner at an absolute position;
    // otherwise the second part picks "top" or "center" (default bottom) and the third a vertical offset
    public static FrameLayout.LayoutParams createLayoutParams(Activity activity, String placement)
    {
        final float density = ScreenUtils.getScreenMetrics(activity).density;
        // Falls back to a scale of 1 when density is zero or negative, so dp values are never
        // multiplied down to zero pixels.
        final float scale = density > 0.0f ? density: 1.0f;
        String[] args = placement.split(":");
        // Needs the "size" prefix plus at least one ':'; a bare "size" leaves isSize false and
        // takes the gravity branch.
        final boolean isSize = args.length > 1 && args[0].equalsIgnoreCase("size");

        int x = 0, y = 0, width = FrameLayout.LayoutParams.WRAP_CONTENT, height = FrameLayout.LayoutParams.WRAP_CONTENT;

        // args is reassigned only when isSize holds, and 'x' becomes ','. Example:
        // "size:10x20,320x50" at density 2 gives x=20, y=40 and 640x100 px. With fewer than four
        // numbers the defaults stay, giving WRAP_CONTENT at margin 0.
        if (isSize && (args = args[1].replace("x", ",").split(",")).length > 3)
        {
            x = Math.round(Util.safeInt(args[0], 0) * scale);
            y = Math.round(Util.safeInt(args[1], 0) * scale);
            width = Util.safeInt(args[2], 0);
            height = Util.safeInt(args[3], 0);

            // A zero, negative or unparsable width or height resets both to WRAP_CONTENT, while
            // the x and y margins are kept.
            if (width > 0 && height > 0)
            {
                width = Math.round(width * scale);
                height = Math.round(height * scale);
            }
            else
            {
                width = FrameLayout.LayoutParams.WRAP_CONTENT;
                height = FrameLayout.LayoutParams.WRAP_CONTENT;
            }
        }

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

        if (isSize)
        {
            params.leftMargin =  x;
            params.topMargin  =  y;
        }
        else
        {
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            // Here args is still the ':' split, so "banner:top:50" gives TOP gravity and a
            // topMargin of 50. Any second part other than top or center keeps BOTTOM.
            if (args.length > 1)
            {
                if (args[1].equalsIgnoreCase("top"))
                {
                    params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                }
                else if (args[1].equalsIgnoreCase("center"))
                {
                    params.gravity = Gravity.CENTER;
                }
            }

            if (args.length > 2)
            {
                // Unlike the size coordinates, the offset is not scaled by density. A positive
                // value becomes topMargin and a negative one bottomMargin, so "b:bottom:-30" lifts
                // the banner 30 px.
                final int offset = Util.safeInt(args[2], 0);

                if (offset > 0)
                {
                    params.topMargin = offset;
                }
                else if (offset < 0)
                {
                    params.bottomMargin = -offset;
                }
            }
        }

        return params;
    }

    @Override
    public final void onAdClosed()
    {
    }

    @Override
    public final void onAdFailedToLoad(@NonNull LoadAdError error)
    {
        callback.onEvent(AdEvent.ON_FAILED, PPAdError.init(error));
    }

    @Override
    public final void onAdOpened()
    {
    }

    @Override
    public final void onAdLoaded()
    {
        Util.log("PPInterstitialAd load mediation: " + (adView != null && adView.getResponseInfo() != null
            ? adView.getResponseInfo().getMediationAdapterClassName() : null));
        callback.onEvent(AdEvent.ON_LOADED, PPAdError.noError());
    }
}
