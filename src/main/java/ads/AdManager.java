/*
 * Keeps one process-wide instance that preloads interstitial, rewarded and banner ads through the
 * Google Mobile Ads SDK and hands them out on request. Each format follows the same shape. An init
 * method stores an AdConfig and posts the first auto-load to the main-thread handler. Each
 * auto-load registers a pending entry, starts one SDK load and reschedules itself after a random
 * delay until the ready list reaches its limit. Load callbacks move a loaded entry into the ready
 * list, wake waiting count listeners and report a JSON event; show methods take the oldest ready
 * ad, and postRetry restarts a chain that has stopped.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.interfaces.OnAdCompleteListener;
import com.seldalia.nativesdk.interfaces.OnAdNumCompleteListener;
import com.seldalia.nativesdk.lib.MediationNameUtil;
import com.seldalia.nativesdk.manager.AdMobManager;
import com.seldalia.nativesdk.utils.Util;

import ads.admob.BannerAdListener;
import ads.admob.InterstitialContentCallback;
import ads.admob.InterstitialHolder;
import ads.admob.InterstitialLoadCallback;
import ads.admob.RewardedHolder;
import ads.admob.RewardedLoadCallback;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import ads.common.AdConfig;
import ads.event.AdEvent;
import ads.event.AdEventCallback;
import ads.common.EventReporter;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdManager {
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built object to
     * other threads.
     */
    public static volatile AdManager instance = null;

    /**
     * Runnables posted here run on the main thread, which is where every scheduled auto-load and
     * retry executes.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Event name passed to EventReporter.report for every load and mediation JSON payload.
     */
    public String adPrefix = "pp_sdk_ad";
    public EventReporter eventReporter;
    public Activity activity;
    public ViewGroup container;

    /**
     * Lazily creates the singleton; the second null check inside the lock stops two threads that
     * both saw null from each building one.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    /**
     * Restarts an auto-load chain only when it has stopped or looks stale. A lastLoadTime of -1
     * means the last autoLoad returned early (no config or list full), so a retry is always
     * posted; 0 means no load ever started, and nothing is posted; a positive time posts only when
     * it is more than 60 Util.timestamp units old. Example: last load 1000, now 1061, 1061 - 1000
     * = 61 > 60, so r runs after 1000 ms.
     */
    public static void postRetry(long lastLoadTime, Runnable r) {
        boolean needPostRetry = false;
        if (lastLoadTime == -1) {
            needPostRetry = true;
        } else if (lastLoadTime > 0) {
            //retry if the last load started more than a minute ago
            if (Util.timestamp() - lastLoadTime > 60) needPostRetry = true;
        }
        if (needPostRetry) {
            mainHandler.postDelayed(r, 1000);
        }
    }

    /**
     * Opens the SDK's ad inspector over the activity; the close callback only logs, and only when
     * it receives an error.
     */
    public static void showAdInspector(final Activity activity) {
        MobileAds.openAdInspector(activity, error -> {
            if (error != null) {
                Util.log("OnAdInspectorClosed: " + error.getMessage());
            }
        });
    }

    //region Interstitial

    public boolean interstitialInited = false;
    /**
     * Last load failure, cleared by the next successful load; showInterstitial hands it to the
     * caller instead of the generic loading error when no ad is ready.
     */
    public PPAdError interstitialError = null;
    /**
     * Pending loads keyed by holder hashCode; an entry leaves when its load callback fires or when
     * autoLoadInterstitial finds it stale.
     */
    public final ConcurrentHashMap<Integer, InterstitialHolder> loadingInterstitials = new ConcurrentHashMap<>();
    /**
     * Ready ads in load order; showInterstitial removes index 0, so the oldest is shown first and
     * none is shown twice.
     */
    public final ArrayList<InterstitialHolder> interstitialAds = new ArrayList<>();
    /**
     * Listeners waiting for the next successful load; each is called once with the ready count,
     * then the list is cleared.
     */
    public final ArrayList<OnAdNumCompleteListener> interstitialLoadCallbacks = new ArrayList<>();
    public AdConfig interstitialConfig = null;
    /**
     * 0 before any load, the start time of the latest load, or -1 once the chain has stopped;
     * postRetry decides from this value.
     */
    public long interstitialLastLoad = 0;
    /**
     * Static, so it applies to every instance; auto-loading stops once 5 interstitials are ready.
     */
    public static int interstitialLimit = 5;
    public InterstitialHolder currentInterstitial = null;

    /**
     * Runs one step of a self-rescheduling chain: prune stale pending loads, stop with -1 if
     * unconfigured or full, otherwise start one load and post itself again. Once stopped, only
     * postRetry (from showInterstitial or resumeAutoLoads) restarts it.
     */
    public final void autoLoadInterstitial() {
        // drop pending loads older than three minutes
        if (!loadingInterstitials.isEmpty()) {
            for (Map.Entry<Integer, InterstitialHolder> entry : loadingInterstitials.entrySet()) {
                // An entry is stale when created more than 60 * 3 = 180 timestamp units ago;
                // dropping it from the map does not cancel the SDK load, whose callback can still
                // add the ad.
                if (entry.getValue().creationTime < Util.timestamp() - 60 * 3)
                    loadingInterstitials.remove(entry.getKey());
            }
        }
        if (interstitialConfig == null) {
            Util.log("InterstitialAdContext is null, may be not init.");
            // -1 tells postRetry that the chain has stopped, so the next show or resume restarts
            // it.
            interstitialLastLoad = -1;
            return;
        }
        if (interstitialAds.size() >= interstitialLimit) {
            Util.log("InterstitialAdList size is reach limit: " + interstitialLimit);
            interstitialLastLoad = -1;
            return;
        }
        interstitialLastLoad = Util.timestamp();
        InterstitialHolder holder = new InterstitialHolder();
        // Keyed by hashCode so the load callback can remove this same entry.
        loadingInterstitials.put(holder.hashCode(), holder);
        AdConfig config = interstitialConfig;
        // The callback closes over this holder, so the result is filed against the entry that
        // started the load.
        AdEventCallback loadCallback = (event, error) -> onInterstitialLoaded(holder, event, error);
        InterstitialAd.load(config.context, config.adUnitId, AdMobManager.getAdRequest(),
                new InterstitialLoadCallback(holder, loadCallback));
        // nextInt(13) yields 0..12, so the next attempt comes 12 to 24 seconds later; e.g. 12 + 7
        // = 19, giving 19000 ms.
        int delay = (12 + new Random().nextInt(13)) * 1000;
        Util.log("autoLoadInterstitialAd delay: " + delay);
        // Rescheduled whether or not this load succeeds; the chain ends only through the early
        // returns above.
        mainHandler.postDelayed(this::autoLoadInterstitial, delay);
    }

    /**
     * Runs once: stores the activity and unit id, then posts the first auto-load. The flag is set
     * only after both checks pass, so a call rejected for a null activity or empty id can be
     * repeated.
     */
    public final void initInterstitial(Activity activity, String adUnitId) {
        if (interstitialInited) {
            Util.log("it ad has init");
            return;
        }
        if (activity == null) {
            Util.log("it ad context is null");
            return;
        }
        if (TextUtils.isEmpty(adUnitId)) {
            Util.log("it adId is empty");
            return;
        }
        interstitialConfig = new AdConfig(activity, adUnitId);
        mainHandler.post(this::autoLoadInterstitial);
        interstitialInited = true;
    }

    /**
     * Each call first nudges a stopped or stale auto-load chain, then either shows the oldest
     * ready ad or reports failure through callback at once.
     */
    public final void showInterstitial(Activity activity, OnAdCompleteListener callback) {
        if (interstitialInited) {
            postRetry(interstitialLastLoad, this::autoLoadInterstitial);
        }
        if (interstitialAds.size() == 0) {
            // With nothing ready, the caller gets the stored load error if there is one, otherwise
            // a generic loading error.
            callback.onComplete(false, interstitialError == null ? PPAdError.error(PPAdError.ERROR_AD_LOADING) : interstitialError);
            return;
        }

        InterstitialHolder holder = interstitialAds.remove(0);
        // onInterstitialShown reads this field, not the holder, for the mediation name and the
        // shown flag.
        currentInterstitial = holder;

        AdEventCallback event = (evt, error) -> onInterstitialShown(callback, evt, error);
        InterstitialAd ad = holder.ad;
        if (ad == null) {
            // A holder without an ad is reported as not loaded through the same path the SDK's
            // show events take.
            event.onEvent(AdEvent.ON_FAILED, PPAdError.error(PPAdError.ERROR_AD_NOT_LOAD));
            return;
        }
        // The content callback is attached before show so open, close and failure events reach
        // onInterstitialShown.
        ad.setFullScreenContentCallback(new InterstitialContentCallback(holder, event));
        ad.show(activity);
    }

    /**
     * Handles one load result: success appends the holder to the ready list, wakes waiting
     * listeners with the new count and registers revenue reporting; failure stores the error for
     * later show calls. In both cases it reports a load event with the error code and drops the
     * pending entry.
     */
    private void onInterstitialLoaded(InterstitialHolder adContext, AdEvent event, PPAdError error) {
        Util.log("InterstitialAd load: " + event + " error:" + error.getMessage());
        switch (event) {
            case ON_LOADED:
                interstitialError = null;
                interstitialAds.add(adContext);
                if (interstitialLoadCallbacks.size() > 0) {
                    for (OnAdNumCompleteListener callback : interstitialLoadCallbacks) {
                        callback.onComplete(interstitialAds.size());
                    }
                    interstitialLoadCallbacks.clear();
                }
                SingularAnalytics.registerPaidListener(adContext.ad);
                break;
            case ON_FAILED:
                interstitialError = error;
                break;
            default:
                break;
        }
        int code = error.getCode();
        if (eventReporter != null) {
            // Payload is type it, mediation none and the code, sent under adPrefix; a
            // JSONException only prints its stack and the partly filled object is still sent.
            JSONObject object = new JSONObject();
            try {
                object.put("type", "it");
                object.put("mediation", "none");
                object.put("code", String.valueOf(code));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            eventReporter.report(adPrefix, object.toString());
        }
        // Removes by the same hashCode key used when the load started; an entry already pruned as
        // stale is simply absent, and removal does nothing.
        loadingInterstitials.remove(adContext.hashCode());
    }

    /**
     * Maps show events to the caller: open only reports the mediation adapter name, close reports
     * success or not-finished, and failure passes the error through. Events not listed are
     * ignored.
     */
    private void onInterstitialShown(OnAdCompleteListener callback, AdEvent event, PPAdError error) {
        switch (event) {
            case ON_OPENED:
                InterstitialAd ad = currentInterstitial.ad;
                String name = null;
                if (ad != null) {
                    name = ad.getResponseInfo().getMediationAdapterClassName();
                }
                if (eventReporter != null) {
                    // Normalized with it as the format tag; the payload carries code 0 for a
                    // successful open.
                    name = MediationNameUtil.normalizeMediationName(name, "it");
                    JSONObject object = new JSONObject();
                    try {
                        object.put("type", "mediation");
                        object.put("mediation", name);
                        object.put("code", String.valueOf(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    eventReporter.report(adPrefix, object.toString());
                }
                break;
            case ON_CLOSED:
                // A close before the holder's shown flag is set is reported as ERROR_AD_NOT_FINISH
                // rather than success.
                if (currentInterstitial.shown) {
                    callback.onComplete(true, error);
                    // Success also sends a pp_sdk_interstitialAds event one second later.
                    reportShowDelayed("pp_sdk_interstitialAds");
                } else {
                    callback.onComplete(false, PPAdError.error(PPAdError.ERROR_AD_NOT_FINISH));
                }
                break;
            case ON_FAILED:
                callback.onComplete(false, error);
                break;
        }
    }
    //endregion

    //region Rewarded

    public boolean rewardedInited = false;
    /**
     * Last rewarded load failure, cleared on the next success and returned by showRewarded when
     * the list is empty.
     */
    public PPAdError rewardedError = null;
    /**
     * Pending rewarded loads keyed by holder hashCode, pruned after 180 timestamp units.
     */
    public final ConcurrentHashMap<Integer, RewardedHolder> loadingRewarded = new ConcurrentHashMap<>();
    /**
     * Ready rewarded ads, oldest first; showRewarded removes index 0.
     */
    public final ArrayList<RewardedHolder> rewardedAds = new ArrayList<>();
    public final ArrayList<OnAdNumCompleteListener> rewardedLoadCallbacks = new ArrayList<>();
    public AdConfig rewardedConfig = null;
    /**
     * Same meaning as interstitialLastLoad: 0, a start time, or -1 when the chain has stopped.
     */
    public long rewardedLastLoad = 0;
    /**
     * At most 3 rewarded ads are kept ready.
     */
    public static int rewardedLimit = 3;
    public RewardedHolder currentRewarded = null;

    /**
     * Same chain as autoLoadInterstitial with its own map, limit and longer delay, and it also
     * logs each pending key as it is added and pruned.
     */
    public final void autoLoadRewarded() {
        // drop pending loads older than three minutes
        if (!loadingRewarded.isEmpty()) {
            for (Map.Entry<Integer, RewardedHolder> entry : loadingRewarded.entrySet()) {
                if (entry.getValue().creationTime < Util.timestamp() - 60 * 3) {
                    loadingRewarded.remove(entry.getKey());
                    Util.log("load remove " + entry.getKey());
                }
            }
        }
        if (rewardedConfig == null) {
            Util.log("RewardedAdContext is null");
            rewardedLastLoad = -1;
            return;
        }
        if (rewardedAds.size() >= rewardedLimit) {
            Util.log("RewardedAdList size is reach limit: " + rewardedLimit);
            rewardedLastLoad = -1;
            return;
        }
        rewardedLastLoad = Util.timestamp();
        RewardedHolder holder = new RewardedHolder();
        Util.log("load " + holder.hashCode());
        loadingRewarded.put(holder.hashCode(), holder);
        AdConfig config = rewardedConfig;
        AdEventCallback loadCallback = (event, error) -> onRewardedLoaded(holder, event, error);
        RewardedAd.load(config.context, config.adUnitId, AdMobManager.getAdRequest(), new RewardedLoadCallback(holder, loadCallback));
        // nextInt(16) yields 0..15, so the delay is 15 to 30 seconds.
        int delay = (15 + new Random().nextInt(16)) * 1000;
        Util.log("autoLoadRewardedAd delay: " + delay);
        mainHandler.postDelayed(this::autoLoadRewarded, delay);
    }

    /**
     * Same one-time setup as initInterstitial, except a repeat call returns without logging.
     */
    public final void initRewarded(Activity activity, String adUnitId) {
        if (rewardedInited) {
            return;
        }
        if (activity == null) {
            Util.log("context is null");
            return;
        }
        if (TextUtils.isEmpty(adUnitId)) {
            Util.log("adId is empty");
            return;
        }
        rewardedConfig = new AdConfig(activity, adUnitId);
        mainHandler.post(this::autoLoadRewarded);
        rewardedInited = true;
    }

    /**
     * Unlike interstitials, showing is delegated to RewardedHolder.showAd, which feeds its events
     * into onRewardedShown.
     */
    public final void showRewarded(Activity activity, OnAdCompleteListener callback) {
        if (rewardedInited) {
            postRetry(rewardedLastLoad, this::autoLoadRewarded);
        }
        if (rewardedAds.size() == 0) {
            callback.onComplete(false, rewardedError == null ? PPAdError.error(PPAdError.ERROR_AD_LOADING) : rewardedError);
            return;
        }

        // Removed before showing, so a rewarded ad is never shown twice.
        RewardedHolder holder = rewardedAds.remove(0);
        currentRewarded = holder;

        Util.log("PPRewardedAd show hash: " + holder.hashCode());
        holder.showAd(activity, (event, error) -> onRewardedShown(callback, event, error));
    }

    /**
     * Mirrors onInterstitialLoaded with the rw type tag: success queues the ad and registers
     * revenue reporting, failure stores the error, and the pending entry is removed either way.
     */
    private void onRewardedLoaded(RewardedHolder adContext, AdEvent event, PPAdError error) {
        Util.log("RewardedAd load: " + event + " error:" + error.getMessage());
        switch (event) {
            case ON_LOADED:
                rewardedError = null;
                rewardedAds.add(adContext);
                if (rewardedLoadCallbacks.size() > 0) {
                    for (OnAdNumCompleteListener callback : rewardedLoadCallbacks) {
                        callback.onComplete(rewardedAds.size());
                    }
                    rewardedLoadCallbacks.clear();
                }
                SingularAnalytics.registerPaidListener(adContext.ad);
                break;
            case ON_FAILED:
                rewardedError = error;
                break;
            default:
                break;
        }
        int code = error.getCode();
        if (eventReporter != null) {
            JSONObject object = new JSONObject();
            try {
                object.put("type", "rw");
                object.put("mediation", "none");
                object.put("code", String.valueOf(code));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            eventReporter.report(adPrefix, object.toString());
        }
        loadingRewarded.remove(adContext.hashCode());
        Util.log("load remove " + adContext.hashCode());
    }

    /**
     * Same mapping as onInterstitialShown, but on close success depends on the holder's rewarded
     * flag, so closing before the reward gives ERROR_AD_NOT_FINISH.
     */
    private void onRewardedShown(OnAdCompleteListener callback, AdEvent event, PPAdError error) {
        switch (event) {
            case ON_OPENED:
                RewardedAd ad = currentRewarded.ad;
                String name = null;
                if (ad != null) {
                    name = ad.getResponseInfo().getMediationAdapterClassName();
                }
                if (eventReporter != null) {
                    name = MediationNameUtil.normalizeMediationName(name, "rw");
                    JSONObject object = new JSONObject();
                    try {
                        object.put("type", "mediation");
                        object.put("mediation", name);
                        object.put("code", String.valueOf(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    eventReporter.report(adPrefix, object.toString());
                }
                break;
            case ON_CLOSED:
                if (currentRewarded.rewarded) {
                    callback.onComplete(true, error);
                    reportShowDelayed("pp_sdk_rewardedAds");
                } else {
                    callback.onComplete(false, PPAdError.error(PPAdError.ERROR_AD_NOT_FINISH));
                }
                break;
            case ON_FAILED:
                callback.onComplete(false, error);
                break;
        }
    }
    //endregion

    //region Banner

    public boolean bannerInited = false;
    /**
     * Last banner load failure, returned by showBanner and closeBanner when no banner is loaded.
     */
    public PPAdError bannerError = null;
    public final ConcurrentHashMap<Integer, BannerAdListener> loadingBanners = new ConcurrentHashMap<>();
    /**
     * Loaded banners; showBanner and hideBanner use index 0 without removing it, and only
     * closeBanner removes it.
     */
    public final ArrayList<BannerAdListener> bannerAds = new ArrayList<>();
    public final ArrayList<OnAdNumCompleteListener> bannerLoadCallbacks = new ArrayList<>();
    public AdConfig bannerConfig;
    /**
     * Same meaning as the other last-load fields; closeBanner passes it to postRetry.
     */
    public long bannerLastLoad = 0;
    /**
     * At most 2 banners are kept loaded.
     */
    public static int bannerLimit = 2;

    /**
     * Builds and loads the AdView directly rather than calling a static load; the listener holds
     * the view and the callback, and its events drive onBannerLoaded.
     */
    public final void autoLoadBanner() {
        // drop pending loads older than three minutes
        if (!loadingBanners.isEmpty()) {
            for (Map.Entry<Integer, BannerAdListener> entry : loadingBanners.entrySet()) {
                if (entry.getValue().creationTime < Util.timestamp() - 60 * 3)
                    loadingBanners.remove(entry.getKey());
            }
        }
        if (bannerConfig == null) {
            Util.log("BannerAdContext is null");
            bannerLastLoad = -1;
            return;
        }
        if (bannerAds.size() >= bannerLimit) {
            Util.log("BannerAdList size is reach limit: " + bannerLimit);
            bannerLastLoad = -1;
            return;
        }
        bannerLastLoad = Util.timestamp();
        BannerAdListener listener = new BannerAdListener();
        loadingBanners.put(listener.hashCode(), listener);

        AdConfig config = bannerConfig;
        Context context = config.context;
        String adId = config.adUnitId;

        // Set before loadAd so the listener already has its callback when load events arrive.
        listener.callback = (event, error) -> onBannerLoaded(listener, event, error);

        AdView adView = new AdView(context);
        listener.adView = adView;

        // An Activity context gets the size chosen by AdMobManager.getAdSize; any other context
        // falls back to the fixed standard banner size.
        if (context instanceof Activity) {
            adView.setAdSize(AdMobManager.getAdSize((Activity) context));
        } else {
            adView.setAdSize(AdSize.BANNER);
        }
        adView.setAdUnitId(adId);
        adView.setAdListener(listener);
        adView.loadAd(AdMobManager.getAdRequest());

        // nextInt(21) yields 0..20, so the delay is 20 to 40 seconds.
        int delay = (20 + new Random().nextInt(21)) * 1000;
        Util.log("autoLoadBannerAd delay: " + delay);
        mainHandler.postDelayed(this::autoLoadBanner, delay);
    }

    /**
     * Same one-time setup as the other init methods, for banners.
     */
    public final void initBanner(final Activity activity, String adUnitId) {
        if (bannerInited) {
            return;
        }
        if (activity == null) {
            Util.log("context is null");
            return;
        }
        if (TextUtils.isEmpty(adUnitId)) {
            Util.log("adId is empty");
            return;
        }
        bannerConfig = new AdConfig(activity, adUnitId);
        mainHandler.post(this::autoLoadBanner);
        bannerInited = true;
    }

    /**
     * Attaches the oldest loaded banner to the activity's content view without taking it out of
     * the list, so repeated calls move the same view. It fails for a missing view or an activity
     * that Util.isLive rejects, and unlike the other show methods it does not nudge auto-loading.
     */
    public final void showBanner(Activity activity, String placement, OnAdCompleteListener callback) {
        if (bannerAds.size() == 0) {
            callback.onComplete(false, bannerError == null ? PPAdError.error(PPAdError.ERROR_AD_LOADING) : bannerError);
            return;
        }

        BannerAdListener bannerAdListener = bannerAds.get(0);
        AdEventCallback event = (evt, error) -> onBannerShown(callback, bannerAdListener, evt, error);
        if (bannerAdListener.adView == null) {
            event.onEvent(AdEvent.ON_FAILED, PPAdError.error(PPAdError.ERROR_AD_NOT_LOAD));
            return;
        }

        if (!Util.isLive(activity)) {
            event.onEvent(AdEvent.ON_FAILED, PPAdError.error(PPAdError.ERROR_AD_NOT_SHOW));
            return;
        }

        // A null placement becomes "" before it reaches createLayoutParams.
        if (TextUtils.isEmpty(placement)) placement = "";

        // Placement is never null here, since the check above turns a null or empty value into an
        // empty string.
        final FrameLayout.LayoutParams layoutParams = BannerAdListener.createLayoutParams(activity, placement);

        // A View can have only one parent, so it is detached from any previous one; addContentView
        // would otherwise throw.
        if (bannerAdListener.adView.getParent() != null) {
            ViewGroup parent = (ViewGroup) bannerAdListener.adView.getParent();
            parent.removeView(bannerAdListener.adView);
        }
        activity.addContentView(bannerAdListener.adView, layoutParams);
        // Success goes synchronously through onBannerShown, which notifies the caller, reports the
        // mediation name and schedules the show event.
        event.onEvent(AdEvent.ON_OPENED, PPAdError.noError());
    }

    /**
     * Detaches the current banner but keeps it loaded and listed, so showBanner can attach it
     * again. With no banners the fallback error is not-shown rather than loading.
     */
    public final void hideBanner(OnAdCompleteListener callback) {
        if (bannerAds.size() == 0) {
            callback.onComplete(false, bannerError == null ? PPAdError.error(PPAdError.ERROR_AD_NOT_SHOW) : bannerError);
            return;
        }

        BannerAdListener bannerAdListener = bannerAds.get(0);
        AdEventCallback event = (evt, error) -> {
            switch (evt) {
                case ON_HIDDEN:
                    callback.onComplete(true, error);
                    break;
                case ON_FAILED:
                    callback.onComplete(false, error);
                    break;
            }
        };

        if (bannerAdListener.adView == null) {
            event.onEvent(AdEvent.ON_FAILED, PPAdError.error(PPAdError.ERROR_AD_NOT_LOAD));
            return;
        }

        // A banner without a parent is not on screen, so hiding it is reported as a failure.
        if (bannerAdListener.adView.getParent() == null) {
            event.onEvent(AdEvent.ON_FAILED, PPAdError.error(PPAdError.ERROR_AD_NOT_SHOW));
            return;
        }

        ViewGroup parent = (ViewGroup) bannerAdListener.adView.getParent();
        parent.removeView(bannerAdListener.adView);

        event.onEvent(AdEvent.ON_HIDDEN, PPAdError.noError());
    }

    /**
     * Takes the oldest banner out of the list for good, detaches it and destroys its AdView. It
     * also nudges the banner chain first; when the list had hit the limit, bannerLastLoad is -1,
     * so postRetry restarts loading to refill the freed slot.
     */
    public final void closeBanner(OnAdCompleteListener callback) {
        if (bannerInited) {
            postRetry(bannerLastLoad, this::autoLoadBanner);
        }

        if (bannerAds.size() == 0) {
            callback.onComplete(false, bannerError == null ? PPAdError.error(PPAdError.ERROR_AD_LOADING) : bannerError);
            return;
        }

        BannerAdListener bannerAdListener = bannerAds.remove(0);

        AdEventCallback event = (evt, error) -> {
            switch (evt) {
                case ON_CLOSED:
                    callback.onComplete(true, error);
                    break;
                case ON_FAILED:
                    callback.onComplete(false, error);
                    break;
            }
        };

        if (bannerAdListener.adView == null) {
            event.onEvent(AdEvent.ON_FAILED, PPAdError.error(PPAdError.ERROR_AD_NOT_LOAD));
            return;
        }


        if (bannerAdListener.adView.getParent() != null) {
            ViewGroup parent = (ViewGroup) bannerAdListener.adView.getParent();
            parent.removeView(bannerAdListener.adView);
        }
        // After destroy the AdView is not reused; the listener has already left bannerAds.
        bannerAdListener.adView.removeAllViews();
        bannerAdListener.adView.destroy();
        event.onEvent(AdEvent.ON_CLOSED, PPAdError.noError());
    }

    /**
     * Same flow as the other load handlers with the BN tag, registering the paid listener on the
     * AdView itself.
     */
    private void onBannerLoaded(BannerAdListener adContext, AdEvent event, PPAdError error) {
        Util.log("BannerAd load: " + event + " error:" + error.getMessage());
        switch (event) {
            case ON_LOADED:
                bannerError = null;
                bannerAds.add(adContext);
                if (bannerLoadCallbacks.size() > 0) {
                    for (OnAdNumCompleteListener callback : bannerLoadCallbacks) {
                        callback.onComplete(bannerAds.size());
                    }
                    bannerLoadCallbacks.clear();
                }
                SingularAnalytics.registerPaidListener(adContext.adView);
                break;
            case ON_FAILED:
                bannerError = error;
                break;
            default:
                break;
        }
        int code = error.getCode();
        if (eventReporter != null) {
            JSONObject object = new JSONObject();
            try {
                object.put("type", "BN");
                object.put("mediation", "none");
                object.put("code", String.valueOf(code));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            eventReporter.report(adPrefix, object.toString());
        }
        loadingBanners.remove(adContext.hashCode());
    }

    /**
     * The caller is told of success before the report is built, unlike the full-screen formats,
     * where success waits for close. Both the view and its response info are checked before the
     * adapter name is read.
     */
    private void onBannerShown(OnAdCompleteListener callback, BannerAdListener adContext, AdEvent event, PPAdError error) {
        switch (event) {
            case ON_OPENED:
                callback.onComplete(true, error);
                String name = adContext.adView != null && adContext.adView.getResponseInfo() != null ?
                        adContext.adView.getResponseInfo().getMediationAdapterClassName() : null;
                if (eventReporter != null) {
                    name = MediationNameUtil.normalizeMediationName(name, "BN");
                    JSONObject object = new JSONObject();
                    try {
                        object.put("type", "mediation");
                        object.put("mediation", name);
                        object.put("code", String.valueOf(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    eventReporter.report(adPrefix, object.toString());
                }
                // Schedules the pp_sdk_bannerAds event one second after each successful show.
                reportShowDelayed("pp_sdk_bannerAds");
                break;
            case ON_FAILED:
                callback.onComplete(false, error);
                break;
        }
    }
    //endregion

    public final void reportShowDelayed(String type) {
        // Posts the named event one second later on Util's main handler; nothing is queued when no
        // reporter is set.
        if (eventReporter != null) {
            Util.getMainHandler().postDelayed(() -> sendEvent(type), 1000);
        }
    }

    /**
     * Reports the event name with a null payload.
     */
    private void sendEvent(String type) {
        eventReporter.report(type, null);
    }

    /**
     * Restarts each initialised format's auto-load chain when postRetry finds it stopped or stale;
     * formats never initialised are skipped.
     */
    public final void resumeAutoLoads() {
        if (interstitialInited) postRetry(interstitialLastLoad, this::autoLoadInterstitial);
        if (rewardedInited) postRetry(rewardedLastLoad, this::autoLoadRewarded);
        if (bannerInited) postRetry(bannerLastLoad, this::autoLoadBanner);
    }
}
