/*
 * Wraps Google Mobile Ads for one activity: it loads banner, interstitial, rewarded and app-open
 * ads, keeps loaded ones keyed by a caller-chosen cbName, and shows, hides or closes them on
 * request. A load must come before its show: the load callbacks put the ad into its map, and show
 * methods take it from there, reporting ERROR_AD_NOT_EXISTS when it is absent. Results leave
 * through the empty onLoaded, onError, onClosed, onOpened and onLogEvent hooks, which a subclass
 * overrides. Interstitial and rewarded ads leave their map once shown, banners stay until closed
 * or replaced, and the app-open ad is loaded in the constructor and again after each showing.
 */
package com.seldalia.nativesdk.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;
import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.interfaces.AdCompleteListener;
import com.seldalia.nativesdk.utils.Util;
import com.unity3d.ads.metadata.MetaData;

import ads.SingularAnalytics;
import ads.admob.BannerAdListener;

import metrics.ScreenMetrics;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdMobManager {
    /**
     * Static, so one value caps every instance; each of the banner, interstitial and rewarded maps
     * is compared against it on its own, counting only ads already loaded and not pending loads.
     */
    public static int adLoadNumLimit = 10;

    public static final String bannerTag = "banner";
    public static final String interstitialTag = "interstitial";
    public static final String rewardedVideoTag = "rewarded_video";

    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    public static AdSize getAdSize(Activity activity) {
        // Get the ad size with screen width.
        ScreenMetrics screenMetrics = ScreenUtils.getScreenMetrics(activity);
        // Converts the screen width from pixels to density-independent units, falling back to a
        // density of 1 when it is zero or negative; for example 1080 px at density 2.625 gives
        // 411.
        int adWidth = (int) (screenMetrics.width / (screenMetrics.density > 0 ? screenMetrics.density : 1f));
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    public static void initMobileAds(Context context) {
        // The Unity Ads metadata is committed before MobileAds.initialize so it is in place when
        // the mediation adapters start.
        MetaData metaData = new MetaData(context);
        metaData.set("privacy.mode", "none");
        metaData.commit();

        Util.log("Admob init start");
        // The callback runs when initialization completes, so the "init end" log usually appears
        // before it and Util.IS_AD_MOB_INIT becomes true only later.
        MobileAds.initialize(context, initializationStatus -> {
            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
            for (String adapter : statusMap.keySet()) {
                AdapterStatus status = statusMap.get(adapter);
                if (status != null) {
                    Util.log("Admob Adapter: " + String.format(Locale.ENGLISH,
                            "name: %s, Description: %s, Latency: %d", adapter, status.getDescription(), status.getLatency()));
                }
            }

            Util.IS_AD_MOB_INIT = true;
        });
        Util.log("Admob init end");
    }

    public static void configureTestDevices(String deviceId) {
        // An empty id leaves the request configuration untouched.
        if (TextUtils.isEmpty(deviceId)) return;
        List<String> testDevices = new ArrayList<>();
        testDevices.add(deviceId);

        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                .setTestDeviceIds(testDevices)
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);
    }

    /**
     * Returns "unknown" for a null ad, for any type other than the three checked, for an AdView
     * without response info, and when the SDK gives no adapter class name; the manager argument is
     * not read.
     */
    public static String getMediationAdapterName(AdMobManager manager, @Nullable Object adObject) {
        String name = "unknown";
        if (adObject != null) {
            if (adObject instanceof InterstitialAd) {
                name = ((InterstitialAd) adObject).getResponseInfo().getMediationAdapterClassName();
            } else if (adObject instanceof RewardedAd) {
                name = ((RewardedAd) adObject).getResponseInfo().getMediationAdapterClassName();
            } else if (adObject instanceof AdView) {
                ResponseInfo responseInfo = ((AdView) adObject).getResponseInfo();
                name = responseInfo != null ? responseInfo.getMediationAdapterClassName() : "unknown";
            }
        }

        return name != null ? name : "unknown";
    }

    public final Activity activity;
    /**
     * interstitialAds, rewardedAds and bannerAds map cbName to a loaded ad; loading again under
     * the same cbName replaces the entry.
     */
    public final HashMap interstitialAds = new HashMap();
    public final HashMap rewardedAds = new HashMap();
    public final HashMap bannerAds = new HashMap();
    /**
     * Concurrent so entries can be removed while it is being iterated; holds banners from loadAd
     * until onBannerAdLoaded or onBannerAdFail removes them.
     */
    public final ConcurrentHashMap loadingBannerAds = new ConcurrentHashMap();
    /**
     * Holds the ad most recently passed to show; the full-screen callbacks read this field for the
     * mediation name when they fire.
     */
    public InterstitialAd interstitialAd = null;
    public RewardedAd rewardedAd = null;
    /**
     * Null until a load succeeds, and cleared again after each dismissal or failed show.
     */
    public AppOpenAd appOpenAd;

    public AdMobManager(Activity activity, String testDeviceId) {
        this.activity = activity;
        // Test devices are set before the first request so the app-open load already uses that
        // configuration.
        configureTestDevices(testDeviceId);
        this.loadAppOpenAd();
    }

    public void onResume() {
        IronSource.onResume(activity);
    }

    public void onPause() {
        IronSource.onPause(activity);
    }

    public void onDestroy() {}

    public void loadBannerAd(String cbName, String adId, String size) {
        // Drop pending banner loads whose timestamp tag is older than 180.
        if (loadingBannerAds.size() > 0) {
            // Each view's tag holds the Util.timestamp() value set when its load began; an entry
            // whose tag is more than 180 timestamp units old is dropped, while an unparsable tag
            // becomes 0 and is kept.
            Iterator iterator = loadingBannerAds.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();

                long time;
                try {
                    time = Long.parseLong(String.valueOf(((AdView)entry.getValue()).getTag()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    time = 0L;
                }

                if (time > 0L && time < Util.timestamp() - 180L) {
                    loadingBannerAds.remove(entry.getKey());
                }
            }
        }

        if (TextUtils.isEmpty(cbName)) {
            Util.error("cbName empty");
        } else if (TextUtils.isEmpty(adId)) {
            Util.error("require adId");
            this.onError(cbName, PPAdError.ERROR_AD_ID_EMPTY);
        } else if (bannerAds.size() >= adLoadNumLimit) {
            this.onError(cbName, PPAdError.ERROR_AD_LIMIT);
        } else {
            AdView adView = new AdView(activity);
            adView.setTag(Util.timestamp());
            loadingBannerAds.put(cbName, adView);
            AdSize adSize = null;
            if (!TextUtils.isEmpty(size)) {
                // Accepts "WxH" or "W,H": "320x50" becomes "320,50", splits into 320 and 50, and
                // yields a 320 by 50 size; a single part such as "320", or any part Util.safeInt
                // turns into 0 or less, falls back to the adaptive size from getAdSize.
                String[] sizeParts = size.replace("x", ",").split(",");
                if (sizeParts.length >= 2) {
                    int width = Util.safeInt(sizeParts[0], 0);
                    int height = Util.safeInt(sizeParts[1], 0);
                    if (width > 0 && height > 0) {
                        adSize = new AdSize(width, height);
                    }
                }
            }

            if (adSize == null) {
                adSize = AdMobManager.getAdSize(activity);
            }

            adView.setAdSize(adSize);
            adView.setAdUnitId(adId);
            BannerAdListener adListener = new BannerAdListener(this, cbName, adView);
            adView.setAdListener(adListener);
            AdRequest adRequest = getAdRequest();
            adView.loadAd(adRequest);
            SingularAnalytics.registerPaidListener(adView);
        }
    }

    public void showBannerAd(String cbName, String position) {
        // A banner is shown only after its load callback has moved it into bannerAds.
        View adView = (AdView)this.bannerAds.get(cbName);
        if (adView == null) {
            this.onError(cbName, PPAdError.ERROR_AD_NOT_EXISTS);
        } else {
            String bannerPosition = TextUtils.isEmpty(position) ? "" : position;
            FrameLayout.LayoutParams layoutParams = BannerAdListener.createLayoutParams(this.activity, bannerPosition);

            // An Android view can have only one parent, so a banner that is already on screen is
            // detached before it is added again at the new position.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            this.activity.addContentView(adView, layoutParams);
            // onLoaded is reported here, when the banner is put on screen, together with the
            // logged event.
            this.onLoaded(cbName);
            this.onLogEvent("pp_sdk_bannerAds");
        }
    }

    /**
     * Moves the view from the loading map to the loaded map. A banner already stored under this
     * cbName is taken off the screen and destroyed.
     */
    public void onBannerAdLoaded(String cbName, AdView adView) {
        if (!TextUtils.isEmpty(cbName)) {
            AdView old = (AdView)this.bannerAds.put(cbName, adView);
            // The identity check keeps a repeated callback for the same view from destroying the
            // view just stored.
            if (old != null && old != adView) {
                if (old.getParent() != null) {
                    ((ViewGroup)old.getParent()).removeView(old);
                }
                old.destroy();
            }
            loadingBannerAds.remove(cbName);
        }
    }

    public void onBannerAdFail(String cbName) {
        if (!TextUtils.isEmpty(cbName)) {
            loadingBannerAds.remove(cbName);
        }
    }

    public void closeBannerAd(String cbName) {
        AdView adView = (AdView)this.bannerAds.get(cbName);
        // After a close the cbName is no longer in bannerAds, so a later show, hide or close
        // reports ERROR_AD_NOT_EXISTS until the banner is loaded again.
        if (adView == null) {
            this.onError(cbName, PPAdError.ERROR_AD_NOT_EXISTS);
        } else {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            // The view is detached and destroyed before onClosed runs, and leaves the map only
            // after the hook.
            adView.removeAllViews();
            adView.destroy();
            this.onClosed(cbName);
            this.bannerAds.remove(cbName);
        }
    }

    public void hideBannerAd(String cbName) {
        AdView adView = (AdView)this.bannerAds.get(cbName);

        if (adView == null) {
            this.onError(cbName, PPAdError.ERROR_AD_NOT_EXISTS);
        } else {
            // Hiding keeps the banner in bannerAds so showBannerAd can add it back; hiding a
            // banner that is not on screen reports ERROR_AD_NOT_SHOW instead of onClosed.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
                this.onClosed(cbName);
            } else {
                this.onError(cbName, PPAdError.ERROR_AD_NOT_SHOW);
            }
        }
    }

    public void loadInterstitialAd(final String cbName, String adId) {
        if (TextUtils.isEmpty(cbName)) {
            Util.error("cbName empty");
        } else if (TextUtils.isEmpty(adId)) {
            Util.error("require adId");
            this.onError(cbName, PPAdError.ERROR_AD_ID_EMPTY);
        } else if (interstitialAds.size() >= adLoadNumLimit) {
            this.onError(cbName, PPAdError.ERROR_AD_LIMIT);
        } else {
            AdRequest adRequest = getAdRequest();
            // The load is asynchronous; on failure onError receives the SDK's load error code
            // rather than a PPAdError value.
            InterstitialAd.load(this.activity, adId, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public final void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    AdMobManager.this.interstitialAds.put(cbName, interstitialAd);
                    AdMobManager.this.onLoaded(cbName);
                    SingularAnalytics.registerPaidListener(interstitialAd);
                }

                @Override
                public final void onAdFailedToLoad(LoadAdError error) {
                    AdMobManager.this.onError(cbName, error.getCode());
                }
            });
        }
    }

    public void showInterstitialAd(final String cbName) {
        if (TextUtils.isEmpty(cbName)) {
            Util.error("cbName empty");
        } else {
            interstitialAd = (InterstitialAd)this.interstitialAds.get(cbName);
            if (interstitialAd == null) {
                this.onError(cbName, PPAdError.ERROR_AD_NOT_EXISTS);
            } else {
                // The callback is attached before show() so that the opened, dismissed and failed
                // events all reach the hooks.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public final void onAdShowedFullScreenContent() {
                        // onOpened gets the interstitial tag and the adapter name of the ad held
                        // in the field when the ad appears.
                        AdMobManager.this.onOpened(cbName, interstitialTag, getMediationAdapterName(AdMobManager.this, AdMobManager.this.interstitialAd));
                    }

                    @Override
                    public final void onAdDismissedFullScreenContent() {
                        AdMobManager.this.onClosed(cbName);
                        AdMobManager.this.onLogEvent("pp_sdk_interstitialAds");
                    }

                    @Override
                    public final void onAdFailedToShowFullScreenContent(@NonNull AdError error) {
                        AdMobManager.this.onError(cbName, error.getCode());
                    }
                });

                interstitialAd.show(this.activity);
                // Removed right after show(), so each loaded interstitial is shown once; a second
                // show under the same cbName reports ERROR_AD_NOT_EXISTS until it is loaded again.
                interstitialAds.remove(cbName);
            }
        }
    }

    public void loadRewardedVideoAd(final String cbName, String adId) {
        if (TextUtils.isEmpty(cbName)) {
            Util.error("cbName empty");
        } else if (TextUtils.isEmpty(adId)) {
            Util.error("require adId");
            this.onError(cbName, PPAdError.ERROR_AD_ID_EMPTY);
        } else if (rewardedAds.size() >= adLoadNumLimit) {
            this.onError(cbName, PPAdError.ERROR_AD_LIMIT);
        } else {
            AdRequest adRequest = getAdRequest();

            RewardedAd.load(this.activity, adId, adRequest, new RewardedAdLoadCallback() {
                @Override
                public final void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                    Util.log("RewardedAd load mediation: " + AdMobManager.getMediationAdapterName(AdMobManager.this, rewardedAd));
                    rewardedAds.put(cbName, rewardedAd);
                    AdMobManager.this.onLoaded(cbName);
                    SingularAnalytics.registerPaidListener(rewardedAd);
                }

                @Override
                public final void onAdFailedToLoad(LoadAdError error) {
                    AdMobManager.this.onError(cbName, error.getCode());
                }
            });
        }
    }

    public void showRewardedVideoAd(final String cbName) {
        if (TextUtils.isEmpty(cbName)) {
            Util.error("cbName empty");
            return;
        }

        this.rewardedAd = (RewardedAd)this.rewardedAds.get(cbName);
        if (this.rewardedAd == null) {
            Util.error("mRewardedAd null");
            this.onError(cbName, PPAdError.ERROR_AD_NOT_EXISTS);
            return;
        }

        // A new flag for each showing, set only by the reward callback passed to show().
        final AtomicBoolean rewarded = new AtomicBoolean(false);
        this.rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public final void onAdShowedFullScreenContent() {
                Util.log("RewardedAd show mediation: " + AdMobManager.getMediationAdapterName(AdMobManager.this, AdMobManager.this.rewardedAd));
                AdMobManager.this.onOpened(cbName, rewardedVideoTag, getMediationAdapterName(AdMobManager.this, AdMobManager.this.rewardedAd));
            }

            @Override
            public final void onAdDismissedFullScreenContent() {
                // Dismissal counts as success only if a reward was granted; closing early reports
                // ERROR_AD_NOT_FINISH and skips the logged event.
                if (rewarded.get()) {
                    AdMobManager.this.onClosed(cbName);
                    AdMobManager.this.onLogEvent("pp_sdk_rewardedAds");
                } else {
                    AdMobManager.this.onError(cbName, PPAdError.ERROR_AD_NOT_FINISH);
                }

            }

            @Override
            public final void onAdFailedToShowFullScreenContent(@NonNull AdError error) {
                AdMobManager.this.onError(cbName, error.getCode());
            }
        });

        this.rewardedAd.show(this.activity, item -> {
            Util.log("onReward: " + item.getAmount() + " Type: " + item.getType());
            rewarded.set(true);
        });

        // As with interstitials, the ad leaves the map once show() is called, whatever happens on
        // screen.
        rewardedAds.remove(cbName);
    }

    public void showOpenAd(AdCompleteListener listener) {
        if (appOpenAd == null) {
            Util.log("AppOpenAd not load.");
            // Without a loaded ad the listener is told at once with code 68401, and no load is
            // started here.
            listener.onComplete(68401, "");
            return;
        }

        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Util.log("AppOpenAd onAdClicked");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                Util.log("AppOpenAd onAdDismissedFullScreenContent");
                // Both dismissal and a failed show clear the ad and start a new load, so each
                // app-open ad is shown at most once.
                appOpenAd = null;
                listener.onComplete(0, "");
                loadAppOpenAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                appOpenAd = null;
                Util.log("AppOpenAd onAdFailedToShowFullScreenContent: " + adError);
                int code = adError.getCode();
                // Dismissal reports 0, so a failure whose SDK code is 0 is passed on as 68400 to
                // keep it apart from success.
                listener.onComplete(code == 0 ? 68400 : code, "");
                loadAppOpenAd();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Util.log("AppOpenAd onAdImpression");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                Util.log("AppOpenAd onAdShowedFullScreenContent");
            }
        });
        appOpenAd.show(activity);
    }

    public final void loadAppOpenAd() {
        // The ad unit id comes from a string resource; when it is empty no app-open ad is ever
        // loaded and showOpenAd always reports 68401.
        String adId = activity.getString(R.string.gms_ads_open_ad_id);
        if (TextUtils.isEmpty(adId)) {
            Util.log("AppOpenAd id not config.");
            return;
        }
        AdRequest adRequest = getAdRequest();

        // Called from the constructor and after each showing; a failed load is only logged and not
        // retried here.
        AppOpenAd.load(
                activity, adId, adRequest,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        Util.log("AppOpenAd onAdLoaded");
                        appOpenAd = ad;

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Util.log("AppOpenAd onAdFailedToLoad: " + loadAdError);
                    }
                });
    }

    /**
     * All five hooks do nothing here; callers receive events only by overriding them in a
     * subclass.
     */
    public void onLoaded(String cbName) {}

    public void onError(String cbName, int errorCode) {}

    public void onClosed(String cbName) {}

    public void onOpened(String cbName, String adType, String mediationName) {}

    public void onLogEvent(String eventName) {}
}
