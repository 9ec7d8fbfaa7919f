/*
 * Connects ad revenue and install attribution. init configures the Singular SDK from string
 * resources, a custom user id and a deep-link handler. registerPaidListener hooks paid events on
 * Google Mobile Ads objects to reportAdRevenue, which converts micros and sends revenue to
 * Singular only after init succeeded, otherwise just logging it. The static revenue-off flag comes
 * from the constructor, so a registration before any instance is built sees the default false.
 */
package ads;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.lib.DeviceInfo;
import com.seldalia.nativesdk.utils.Util;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularLinkParams;
import com.singular.sdk.internal.Utils;

import logging.LogHelper;

/**
 * Ad revenue and attribution wiring. adRevenueOff and singularEnabled are static, so they apply to
 * every ad registered in the process.
 */
public final class SingularAnalytics {
    /**
     * Used for string resources, the launch intent and the advertising id lookup.
     */
    public final Activity activity;
    public FirebaseAnalytics firebaseAnalytics;
    public AppEventsLogger facebookLogger;

    /**
     * init fills this from the activity's intent only while it is still null, so the first intent
     * seen is the one passed to the link handler.
     */
    public static Intent launchIntent;

    public static boolean adRevenueOff;

    /**
     * Set only after Singular.init returns; gates sending revenue.
     */
    public static boolean singularEnabled;

    /**
     * Also sets the static adRevenueOff from a resource flag, so the most recently constructed
     * instance decides it for the whole process.
     */
    public SingularAnalytics(Activity act) {
        activity = act;
        adRevenueOff = Util.isEnable(act, R.string.pp_ad_revenue_off);
    }

    public final void init() {
        String api = activity.getString(R.string.singular_api_key);
        String secret = activity.getString(R.string.singular_secret);
        String custom = DeviceInfo.deviceId;
        // With a missing key, init returns before singularEnabled is set, so revenue is only
        // logged.
        if (TextUtils.isEmpty(api) || TextUtils.isEmpty(secret)) return;
        SingularConfig config = new SingularConfig(api, secret);
        config.withOAIDCollection();
        if (!TextUtils.isEmpty(custom)) {
            // The device id becomes the custom user id only when it is non-empty.
            config.withCustomUserId(custom);
        }
        if (launchIntent == null) launchIntent = activity.getIntent();
        config.withSingularLink(launchIntent, this::handleDeeplink, 60);
        // When Util.isDebug reports a debug build, SDK logging is enabled and the advertising id
        // is logged from a background thread.
        if (Util.isDebug(activity)) enableDebugLogging(config);
        Singular.init(activity, config);
        singularEnabled = true;
        Util.log("SingularAnalytics init");
    }

    /**
     * Receives link data from the SDK; only a passthrough starting with the share prefix resource
     * is acted on, and the link is logged either way.
     */
    private void handleDeeplink(SingularLinkParams params) {
        String deeplink = params.getDeeplink();
        String passthrough = params.getPassthrough();
        String sharePrefix = activity.getString(R.string.singular_share_prefix);
        // The remainder after the literal share prefix is base64-decoded and passed on as the push
        // token.
        if (!TextUtils.isEmpty(passthrough) && passthrough.startsWith(sharePrefix)) {
            String code = Util.base64Decode(passthrough.substring(sharePrefix.length()));
            SeldaLiaManager.setPushToken(code);
        }
        Util.log("Singular link: " + deeplink + " p: " + passthrough);
    }

    /**
     * A missing response info or adapter name becomes an empty network name. The value is in
     * micros, so 2500 micros / 1000000.0 = 0.0025 in the ad's currency.
     */
    public static void reportAdRevenue(AdValue value, String adUnitId, ResponseInfo info) {
        String network = info != null ? info.getMediationAdapterClassName() : null;
        if (network == null) network = "";
        if (singularEnabled) {
            String currencyCode = value.getCurrencyCode();
            double revenue = value.getValueMicros() / 1000000.0d;
            SingularAdData singularAdData = new SingularAdData("AdMob", currencyCode, revenue);
            singularAdData.withAdUnitId(adUnitId)
                    .withNetworkName(network);
            Singular.adRevenue(singularAdData);
        }
        Util.log("Singular Ad Revenue: " + adUnitId + " from " + network);
    }

    /**
     * Accepts any object, but only the three SDK ad types get a listener; null and other types do
     * nothing, and adRevenueOff skips all of them. Each listener reads the unit id and response
     * info when the paid event fires, not at registration.
     */
    public static <T> void registerPaidListener(T adObj) {
        if (adObj == null) return;
        if (adRevenueOff) {
            Util.log("PP SDK Ad Revenue not enable");
            return;
        }
        if (adObj instanceof InterstitialAd) {
            InterstitialAd ad = (InterstitialAd) adObj;
            ad.setOnPaidEventListener(value -> reportAdRevenue(value, ad.getAdUnitId(), ad.getResponseInfo()));
        } else if (adObj instanceof RewardedAd) {
            RewardedAd ad = (RewardedAd) adObj;
            ad.setOnPaidEventListener(value -> reportAdRevenue(value, ad.getAdUnitId(), ad.getResponseInfo()));
        } else if (adObj instanceof AdView) {
            AdView ad = (AdView) adObj;
            ad.setOnPaidEventListener(value -> reportAdRevenue(value, ad.getAdUnitId(), ad.getResponseInfo()));
        }
    }

    /**
     * Turns on SDK logging at level 0 and starts a new thread so the advertising id lookup does
     * not run on the caller's thread.
     */
    public final void enableDebugLogging(SingularConfig config) {
        config.withLoggingEnabled().withLogLevel(0);

        new Thread(this::logPlayStoreAdId).start();
    }

    /**
     * Falls back to the backup lookup when the Play Store id is empty or null.
     */
    private void logPlayStoreAdId() {
        String adId = Utils.getPlayStoreAdId(activity);

        LogHelper.log("Singular PlayStoreAdId: ",
                Utils.isEmptyOrNull(adId) ? Utils.getPlayStoreAdIdByBackupMethod(activity) : adId);
    }
}
