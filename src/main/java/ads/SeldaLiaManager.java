/*
 * Gives one Activity a single object through which callers reach ads, analytics, billing, Google
 * and Facebook login, push tokens, local alarm notifications, version checks, dialogs and support
 * pages. V1 ad calls register a listener per ad id in AdListenerRegistry, and invokeAdCallback
 * answers it once. Every analytics event ends in logEvent, which sends it to Firebase, Facebook
 * and Singular. The constructor must run first and in its order, because later steps read what
 * earlier ones set, such as DeviceInfo and analyticsManager. Results go back through listeners
 * with an int code, 0 on the successful paths shown. The static pushToken and tokenListener are
 * shared by all instances, while loginManager, webViewListener and purchaseListener keep only the
 * latest caller.
 */
package ads;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.interfaces.AdCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonJsonCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonListCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonStringCompleteListener;
import com.seldalia.nativesdk.interfaces.LoginCompleteListener;
import com.seldalia.nativesdk.interfaces.OnAdCompleteListener;
import com.seldalia.nativesdk.lib.CrossingVideoPlayer;
import com.seldalia.nativesdk.lib.DeviceInfo;
import com.seldalia.nativesdk.lib.DialogManager;
import com.seldalia.nativesdk.lib.MediationNameUtil;
import com.seldalia.nativesdk.lib.RemoteConfigManager;
import com.seldalia.nativesdk.lib.ShareHelper;
import com.seldalia.nativesdk.lib.AppPrefs;
import com.seldalia.nativesdk.lib.UserDataStore;
import com.seldalia.nativesdk.manager.AdMobManager;
import com.seldalia.nativesdk.manager.WebViewActivity;
import com.seldalia.nativesdk.model.UserData;
import com.seldalia.nativesdk.service.FCMService;
import com.seldalia.nativesdk.utils.Util;
import com.singular.sdk.Singular;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.platform.LoginTracker;
import app.platform.UserManager;

import ads2.AdListenerRegistry;

import org.json.JSONException;
import org.json.JSONObject;

import remote.UpgradeChecker;
import remote.CloudDb;
import remote.CrossingVideoManager;
import remote.ApiConstants;
import remote.RedeemHelper;

import app.util.LocaleManager;
import app.util.AppContextHolder;

import app.notify.AlarmReceiver;

import app.system.SystemInfo;

/**
 * Entry point that wires ads, analytics, billing, login, notifications and support pages to one
 * Activity. Construction initialises every subsystem in a fixed order.
 */
public final class SeldaLiaManager {

    /**
     * null means no token has arrived yet; the empty string is what the 60 s fallback in
     * getPushToken stores.
     */
    public static String pushToken;
    /**
     * Holds at most one waiting caller and is set back to null once answered.
     */
    public static CommonStringCompleteListener tokenListener;

    public final Activity activity;
    /**
     * Read once from the activity at construction and not refreshed later.
     */
    public Intent intent;

    /**
     * Each openWebView call replaces this; this class stores it but never calls it.
     */
    public CommonStringCompleteListener webViewListener = null;
    public SingularAnalytics analyticsManager;
    /**
     * Stays null when the AdMob app id is empty. isAdUnavailable then answers every V1 ad call
     * with ERROR_AD_NOT_INIT, and showOpenAd answers 68401.
     */
    public AdMobManager adMobManager;
    /**
     * Replaced by each startLogin or loginWithUserData call; logout uses whichever helper was set
     * last.
     */
    public GoogleLoginHelper loginManager;
    /**
     * When non-null, onPurchase hands it the purchase JSON with code 0.
     */
    public CommonJsonCompleteListener purchaseListener;
    /**
     * Remains null for the first second after construction, because scheduleMetadataInit creates
     * it later.
     */
    public RemoteConfigManager metadataLoader;
    /**
     * Registered by the constructor and unregistered when this manager's activity is destroyed.
     */
    public AlarmReceiver timerReceiver;

    public SeldaLiaManager(Activity activity) {
        this.activity = activity;
        intent = activity.getIntent();
        // DeviceInfo comes first, since registerTimerReceiver reads DeviceInfo.packageName and
        // initAnalytics reads DeviceInfo.deviceId.
        DeviceInfo.initDeviceInfo(activity);
        LocaleManager.applyStoredLocale(activity);
        ApiConstants.initHosts(activity);
        DeviceInfo.initLocale(activity);
        UserDataStore.loadUserData(activity);
        // The lifecycle callback unregisters timerReceiver on destroy, and the receiver is
        // registered just below, so both are in place before any destroy can happen.
        registerActivityLifecycle();
        AppContextHolder.init(activity);
        CloudDb.init(activity);
        registerTimerReceiver();
        // The three ad setups run before analytics, so any event they log is dropped, as logEvent
        // returns while analyticsManager is null.
        initMobileAds();
        initAdMob();
        initAdMobV2();
        // Analytics must exist before anything calls logEvent. Events raised by the ad setup above
        // are silently dropped while analyticsManager is null.
        initAnalytics();
        // The remote-config fetch is deferred by one second, so fetchMetadata answers -1 during
        // that window.
        scheduleMetadataInit();
        // onFcmToken checks analyticsManager, so FCM is set up after analytics.
        initFcm();
        initBilling();
        showVersionTips();
    }

    /**
     * DeviceInfo.sdkState goes up on every activity start and down on every stop. After
     * registration it equals the number of started, not yet stopped activities. When this
     * manager's activity is destroyed, the callbacks and the timer receiver are removed, so a
     * manager built for a new activity is the only one counting.
     */
    public final void registerActivityLifecycle() {
        // The callbacks see every activity of the application, not only this one, so sdkState
        // counts all of them.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            @Override
            public void onActivityStarted(Activity activity) { DeviceInfo.sdkState++; }

            @Override
            public void onActivityResumed(Activity activity) { }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) { DeviceInfo.sdkState--; }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The parameter hides the field; comparing it with SeldaLiaManager.this.activity
                // restricts cleanup to this manager's own activity.
                if (activity == SeldaLiaManager.this.activity) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    // This undoes the registerReceiver call from registerTimerReceiver; after this
                    // point, alarm broadcasts no longer reach timerReceiver.
                    activity.unregisterReceiver(timerReceiver);
                }
            }
        });
    }

    @Override
    public final void finalize() {
        Util.log("Bluefin Manager finalize!");
    }

    public final void initMobileAds() {
        AdMobManager.initMobileAds(activity);
    }

    public final void initAdMob() {
        String adMobAppId = activity.getString(R.string.gms_ads_application_id);
        // Returning here leaves adMobManager null, which isAdUnavailable and showOpenAd treat as
        // AdMob being absent.
        if (TextUtils.isEmpty(adMobAppId)) {
            Util.log("AdMobAppId empty, AdMobManager not init");
            return;
        }
        String testDeviceId = activity.getString(R.string.gms_ads_test_device_id);
        // The subclass routes every AdMob outcome back by ad id through the static registry and
        // logs matching ad events.
        adMobManager = new AdMobManager(activity, testDeviceId) {

            @Override
            public final void onLoaded(String adId) {
                // A successful load answers the waiting listener with 0 and logs a "code" event
                // with mediation "none" and code 0.
                notifyCallback(0, adId);
                logAdEvent(SeldaLiaManager.this, "code", "none", 0);
            }

            @Override
            public final void onOpened(String adId, String adType, String mediation) {
                String key = "";
                // Only these three ad types are logged. Any other type leaves key empty and
                // nothing is sent.
                switch (adType) {
                    case "banner":
                        // The suffix passed to normalizeMediationName is BN, it or rw, depending
                        // on the ad type.
                        key = MediationNameUtil.normalizeMediationName(mediation, "BN");
                        break;
                    case "interstitial":
                        key = MediationNameUtil.normalizeMediationName(mediation, "it");
                        break;
                    case "rewarded_video":
                        key = MediationNameUtil.normalizeMediationName(mediation, "rw");
                        break;
                }
                if (!TextUtils.isEmpty(key)) {
                    logAdEvent(SeldaLiaManager.this, "mediation", key, 0);
                }
            }

            @Override
            public final void onLogEvent(String event) {
                // Ad-side log events are forwarded one second later through logEvent at level 1.
                Util.getMainHandler().postDelayed(() -> reportLogEvent(event), 1000);
            }

            @Override
            public final void onClosed(String adId) {
                // The show call registers a fresh listener under this id, so closing answers that
                // one; the load answer has already used up the earlier listener.
                notifyCallback(0, adId);
            }

            @Override
            public final void onError(String adId, int code) {
                // An error reported with code 0 becomes -10, so callers never mistake a failure
                // for success (0). The callback is delayed 3 s, while the log event goes out at
                // once.
                final int adErrorCode = code == 0 ? PPAdError.ERROR_AD_SERVER : code;
                // If another answer for the same id arrives during the 3 s delay, it consumes the
                // listener, and this delayed call then finds nothing.
                Util.getMainHandler().postDelayed(() -> notifyCallback(adErrorCode, adId), 3000);
                logAdEvent(SeldaLiaManager.this, "code", "none", adErrorCode);
            }

            private void notifyCallback(int code, String adId) {
                // invokeAdCallback is static, so the answer goes through the shared registry
                // rather than through this manager.
                SeldaLiaManager.invokeAdCallback(code, adId);
            }

            private void reportLogEvent(String event) {
                SeldaLiaManager.this.logEvent(event, null, 1, null);
            }
        };
    }

    public final void initAdMobV2() {
        Util.log("Admob V2 init.");
        AdManager manager = AdManager.getInstance();
        Context context = activity;
        // V2 ad events go through logEvent at level 1 with no value, so they follow the same
        // Singular level rule.
        manager.eventReporter = (event, params) -> logEventSimple(event, params);
        // Each limit string must parse as an integer, or NumberFormatException is thrown. Zero or
        // negative values keep AdManager's current default.
        int interLimit = Integer.parseInt(context.getString(R.string.am_interstitial_ad_limit));
        AdManager.interstitialLimit = interLimit > 0 ? interLimit : AdManager.interstitialLimit;
        int rewardedLimit = Integer.parseInt(context.getString(R.string.am_rewarded_ad_limit));
        AdManager.rewardedLimit = rewardedLimit > 0 ? rewardedLimit : AdManager.rewardedLimit;
        int bannerLimit = Integer.parseInt(context.getString(R.string.am_banner_ad_limit));
        AdManager.bannerLimit = bannerLimit > 0 ? bannerLimit : AdManager.bannerLimit;
        // The same configured ad event name that logAdEvent uses.
        manager.adPrefix = context.getString(R.string.sdk_event_name_ad);
    }

    private void logEventSimple(String name, String parameters) {
        logEvent(name, null, 1, parameters);
    }

    public final void initAnalytics() {
        SingularAnalytics analytics = new SingularAnalytics(activity);
        // analyticsManager is set before its fields are filled, but only logCommonEvent below logs
        // an event before they are complete.
        analyticsManager = analytics;
        analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        // With an empty deviceId, no Firebase user id is set at all.
        if (!TextUtils.isEmpty(DeviceInfo.deviceId)) {
            analytics.firebaseAnalytics.setUserId(DeviceInfo.deviceId);
        }
        Util.log("FireBaseAnalytics init");
        // Without a Facebook app id, facebookLogger stays null and logEvent skips Facebook.
        if (!TextUtils.isEmpty(analytics.activity.getString(R.string.facebook_app_id))) {
            FacebookSdk.sdkInitialize(analytics.activity);
            analytics.facebookLogger = AppEventsLogger.newLogger(analytics.activity);
            Util.log("FacebookAnalytics init");
        }
        analyticsManager.init();
        // The first event that can pass logEvent's null check, since analyticsManager was assigned
        // above.
        logCommonEvent("sdk_init");
    }

    public final void initBilling() {
        PayManager manager = PayManager.getInstance();
        // Pending purchases must be enabled before build() for one-time purchases. PayManager
        // receives purchase updates as the listener.
        BillingClient client = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(manager).build();
        // The client is stored on PayManager before startConnection, so it is already in place
        // when the connection listener is called.
        manager.billingClient = client;
        if (client != null) {
            client.startConnection(new BillingConnectionListener(manager));
        }
    }

    public final void initFcm() {
        Util.log("FCM init.");
        FirebaseApp.initializeApp(activity);
        // The token arrives asynchronously; onFcmToken only forwards it to Singular and does not
        // store it in pushToken.
        FCMService.fetchToken(token -> onFcmToken(token));
        // The country topic is only subscribed while the activity is live. Otherwise null is
        // passed.
        FCMService.subscribeCountryTopic(!Util.isLive(activity) ? null : Util.getLocale(activity).getCountry().toLowerCase(Locale.ROOT));
    }

    private void onFcmToken(String token) {
        SingularAnalytics analytics = analyticsManager;
        // If analytics is missing or Singular is disabled, the token is not sent to Singular.
        if (analytics != null && SingularAnalytics.singularEnabled) {
            Singular.setFCMDeviceToken(token);
        }
    }

    /**
     * Delivers the token at most once to the waiting listener, on the main thread. The listener is
     * cleared after that single use.
     */
    public static void setPushToken(String token) {
        // The token is stored before the post, so the posted task reads the latest value when it
        // runs.
        pushToken = token;
        if (tokenListener != null) {
            // Even when called on the main thread, delivery happens later, after the current
            // message has finished.
            Util.getMainHandler().post(() -> {
                tokenListener.onComplete(0, pushToken);
                tokenListener = null;
            });
        }
    }

    /**
     * Only one caller can wait at a time. A second call made before the token arrives replaces the
     * first listener.
     */
    public static void getPushToken(CommonStringCompleteListener listener) {
        // A known token is answered at once, on the caller's thread and without a post.
        if (pushToken != null) {
            listener.onComplete(0, pushToken);
        } else {
            tokenListener = listener;
            // The fallback runs 60 s (60 * 1000 ms) later. A listener still waiting then is
            // completed with an empty token. A token that arrived before then is kept, and no
            // callback is made.
            Util.getMainHandler().postDelayed(() -> { if (pushToken == null) setPushToken(""); }, 60 * 1000);
        }
    }

    public final void scheduleMetadataInit() {
        // The 1000 ms delay is what leaves metadataLoader null right after construction.
        Util.getMainHandler().postDelayed(() -> initMetadataLoader(), 1000);
    }

    private void initMetadataLoader() {
        metadataLoader = new RemoteConfigManager(activity);
        // The null listener starts a fetch that nobody waits for; later fetchMetadata calls pass
        // their own listener.
        metadataLoader.fetchConfig(null);
    }

    public final void registerTimerReceiver() {
        IntentFilter filter = new IntentFilter();
        // The prefixed actions match the one scheduleNotification puts on its alarm intents, so
        // those alarms reach this receiver while it is registered.
        filter.addAction(DeviceInfo.packageName + ".TIMER_ACTION_REPEATING");
        filter.addAction(DeviceInfo.packageName + ".TIMER_ACTION");
        timerReceiver = new AlarmReceiver();
        activity.registerReceiver(timerReceiver, filter);
    }

    public final void showVersionTips() {
        if (!Util.isEnable(activity, R.string.PP_version_tips_enable)) {
            return;
        }
        // With the version name "1.2.0" and code 12, the text is the configured label followed by
        // ": 1.2.0 (12)".
        String tips = String.format("%s: %s (%s)", activity.getString(R.string.pp_current_version),
                DeviceInfo.appVersionName, DeviceInfo.versionCode);
        Util.toast(activity, tips);
    }

    /**
     * Reports revenue to Singular and then the purchase to purchaseListener. Price data is read
     * only for one-time (INAPP) products, so other types send an empty currency and a price of 0.
     */
    public final void onPurchase(ProductDetails productDetails, Purchase purchase) {
        // Revenue goes to Singular only when all four checks hold; the listener report below does
        // not depend on them.
        if (analyticsManager != null && productDetails != null && purchase != null && SingularAnalytics.singularEnabled) {
            String currencyCode = "";
            if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                ProductDetails.OneTimePurchaseOfferDetails offerDetails =
                        productDetails.getOneTimePurchaseOfferDetails();
                if (offerDetails != null) {
                    currencyCode = offerDetails.getPriceCurrencyCode();
                }
            }
            long amountMicros = 0L;
            if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                ProductDetails.OneTimePurchaseOfferDetails offerDetails =
                        productDetails.getOneTimePurchaseOfferDetails();
                if (offerDetails != null) {
                    amountMicros = offerDetails.getPriceAmountMicros();
                }
            }
            if (!TextUtils.isEmpty(currencyCode)) {
                // Micros become currency units: 1,990,000 micros becomes 1.99. Revenue is skipped
                // when no currency code was found.
                Singular.revenue(currencyCode, amountMicros / 1E06, purchase);
            }
        }
        // purchaseListener gets the purchase JSON even when the Singular report above was skipped.
        if (purchaseListener != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                String priceCurrencyCode = "";
                if (productDetails != null && productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails =
                            productDetails.getOneTimePurchaseOfferDetails();
                    if (offerDetails != null) {
                        priceCurrencyCode = offerDetails.getPriceCurrencyCode();
                    }
                }
                long priceAmountMicros = 0;
                if (productDetails != null && productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails =
                            productDetails.getOneTimePurchaseOfferDetails();
                    if (offerDetails != null) {
                        priceAmountMicros = offerDetails.getPriceAmountMicros();
                    }
                }
                // A JSON error stops filling the object but is caught, so the listener still gets
                // code 0 with the fields put so far.
                jsonObject.put("Store", "GooglePlay");
                jsonObject.put("TransactionID", purchase.getOrderId());
                jsonObject.put("CurrencyCode", priceCurrencyCode);
                // Price is sent as micros / 100: 1,990,000 micros becomes 19900.
                jsonObject.put("Price", (int)(priceAmountMicros / 100L));
                jsonObject.put("OriginalJson", purchase.getOriginalJson());
                jsonObject.put("Signature", purchase.getSignature());
                jsonObject.put("PurchaseToken", purchase.getPurchaseToken());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The code is always 0 here; a failure inside the try block is only printed.
            purchaseListener.onComplete(0, jsonObject);
        }
    }

    /**
     * Fans one event out to Firebase, Facebook and, when enabled, Singular. Does nothing when
     * analytics is not initialised yet, so events raised earlier in the constructor are dropped.
     */
    public final void logEvent(String name, String value, int level, String parameters) {
        SingularAnalytics analytics = this.analyticsManager;
        if (analytics == null) {
            return;
        }
        if (TextUtils.isEmpty(name)) {
            Util.error("eventName is empty!");
            return;
        }
        // map stays null when no usable parameters were given, which later selects the bundle-less
        // and Singular.event paths.
        HashMap<String, String> map = null;
        // A literal "null" string is treated like no parameters at all.
        if (!TextUtils.isEmpty(parameters) && !parameters.equalsIgnoreCase("null")) {
            map = new HashMap<>();
            try {
                JSONObject jsonObject = new JSONObject(parameters);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString turns non-string values into text, so {"code":5} is sent as "5".
                    String param = jsonObject.getString(key);
                    // Empty values are sent as "empty" rather than as blank strings.
                    if (TextUtils.isEmpty(param)) {
                        param = "empty";
                    }
                    map.put(key, param);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Invalid JSON drops every parameter, but the event itself is still sent.
                map = null;
            }
        }
        if (!TextUtils.isEmpty(value)) {
            String valueKey = analytics.activity.getString(R.string.sdk_event_name_value);
            if (map == null) {
                map = new HashMap<>();
            }
            // The value goes under a configured key and overwrites a parameter of the same name.
            map.put(valueKey, value);
        }
        // A null bundle sends the event name with no parameters to Firebase and Facebook.
        Bundle bundle = null;
        if (map != null) {
            bundle = new Bundle();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            Util.log("real parameters: " + map);
        }
        FirebaseAnalytics firebaseAnalytics = analytics.firebaseAnalytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(name, bundle);
        }
        AppEventsLogger facebookLogger = analytics.facebookLogger;
        if (facebookLogger != null) {
            // Facebook gets a valueToSum of 0.0. The parameters travel only in the bundle.
            facebookLogger.logEvent(name, 0.0, bundle);
        }
        // The configured level must parse as an int. With a configured level of 0, the level-1
        // events that this class sends never reach Singular.
        if (SingularAnalytics.singularEnabled
                && level <= Integer.parseInt(analytics.activity.getString(R.string.singular_log_level))) {
            if (map != null) {
                // The map, including any value entry, goes to Singular as a JSON object of string
                // fields.
                Singular.eventJSON(name, new JSONObject(map));
            } else {
                Singular.event(name);
            }
        }
    }

    /**
     * If the user has not accepted the policy, the dialog is shown on the UI thread. Otherwise the
     * crossing video is shown after 10 s.
     */
    public final void checkPolicy(UserData userData) {
        if (userData == null) { return; }
        if (!userData.getPolicy()) {
            // The dialog and its "show" event run on the UI thread, since checkPolicy can be
            // called from login callbacks on other threads.
            activity.runOnUiThread(() -> {
                showPolicyDialog(userData);
                logPopupEvent("tos", "show");
            });
        } else {
            // The crossing video is delayed by 10000 ms after login, once the policy has been
            // accepted.
            Util.getMainHandler().postDelayed(this::showCrossingVideo, 10000);
        }
    }

    public final void showCrossingVideo() {
        // Each call builds a new player bound to this manager.
        CrossingVideoManager.getInstance().showVideo(new CrossingVideo(activity));
    }

    /**
     * The crossing-video player bound to this manager. The player casts itself to this class to
     * reach the manager for store pages and popup events.
     */
    public final class CrossingVideo extends CrossingVideoPlayer {

        public CrossingVideo(Activity activity) {
            super(activity);
        }

        public final SeldaLiaManager getManager() {
            return SeldaLiaManager.this;
        }
    }

    public final void showPolicyDialog(UserData userData) {
        String title = activity.getString(R.string.policy_title);
        String message = activity.getString(R.string.policy_message);
        String tos = activity.getString(R.string.policy_tos_url);
        String policy = activity.getString(R.string.policy_privacy_url);
        String buttonYes = activity.getString(R.string.policy_button_yes);
        String buttonNo = activity.getString(R.string.policy_button_no);
        // The policy message must hold two %s placeholders, filled with the terms URL then the
        // privacy URL.
        message = String.format(message, tos, policy);
        DialogManager manager = DialogManager.getInstance();
        // Declining the policy quits the app.
        manager.showCancelableSimpleDialog(activity, false, title, message, buttonYes, () -> acceptPolicyForUser(userData), buttonNo, () -> quitApp());
    }

    private void quitApp() {
        Util.finishAndQuit(activity);
    }

    private void acceptPolicyForUser(UserData userData) {
        acceptPolicy(userData);
    }

    public final void acceptPolicy(UserData userData) {
        if (userData == null) { return; }
        // The server's answer is only logged; the "accepted" event is sent at once, whatever that
        // answer is.
        UserManager.fetchUserPolicy(activity, userData, (code, response) -> Util.log("accept policy code: " + code));
        logPopupEvent("tos", "accepted");
    }

    private void setLanguage(String lang) {
        // The locale is applied first, then the confirmation toast is shown.
        LocaleManager.setLocale(activity, lang);
        Util.toast(activity, activity.getString(R.string.set_lang_toast));
    }

    public final void showLanguageDialog(String lang) {
        String title = activity.getString(R.string.set_lang_title);
        String message = activity.getString(R.string.set_lang_message);
        String buttonYes = activity.getString(R.string.set_lang_yes);
        String buttonNo = activity.getString(R.string.set_lang_no);
        DialogManager manager = DialogManager.getInstance();
        // The "no" action is null, so declining changes nothing.
        manager.showCancelableSimpleDialog(activity, false, title, message, buttonYes, () -> setLanguage(lang), buttonNo, null);
    }

    public final void startLogin(LoginCompleteListener listener) {
        logCommonEvent("login_start");
        String serverClientId = "";
        // A new helper replaces any earlier one, and its result is routed into onLoginComplete
        // along with this call's listener.
        loginManager = new GoogleLoginHelper(activity, (code, data) -> onLoginComplete(listener, code, data));
        // Sign-in failures are routed to logErrorCode: a positive code becomes a code event, and
        // otherwise the name is logged.
        loginManager.failureListener = (name, error) -> logErrorCode(name, error);
        // serverClientId is always empty here, so the email-only options are always used and no ID
        // token is requested.
        GoogleSignInOptions options = TextUtils.isEmpty(serverClientId)
                ? new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
                : new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(serverClientId)
                .requestEmail().build();
        GoogleSignInClient client = loginManager.signInClient = GoogleSignIn.getClient(loginManager.activity, options);
        // The sign-in result comes back through onActivityResult with request code 10021.
        loginManager.activity.startActivityForResult(client.getSignInIntent(), 10021);
        // The tracker is told after the sign-in screen has been launched.
        LoginTracker.getInstance().onLoginStarted(loginManager.activity);
    }

    private void onLoginComplete(LoginCompleteListener listener, int code, UserData data) {
        // A user is saved and the policy check is queued before the caller hears the result;
        // login_callback is logged last, even on failure.
        if (data != null) {
            UserDataStore.saveOpenUserData(activity, data);
            checkPolicy(data);
        }
        if (listener != null) {
            listener.onComplete(code, data);
        }
        logCommonEvent("login_callback");
    }

    /**
     * The listener is registered before the availability check so that invokeAdCallback can still
     * find it and answer -2.
     */
    public final void loadBannerAd(String adUnitId, String size, AdCompleteListener callback) {
        // The generated id is handed back through the callback, and the caller passes it to the
        // show, hide and close calls later.
        String adId = Util.randomName("ad_");
        AdListenerRegistry.adListeners.put(adId, callback);
        if (isAdUnavailable()) {
            invokeAdCallback(PPAdError.ERROR_AD_NOT_INIT, adId);
        } else {
            // Loading is posted to the UI thread, so this method returns before any AdMob call is
            // made.
            activity.runOnUiThread(() -> loadBanner(adId, adUnitId, size));
        }
    }

    public final void requestInterstitial(String adUnitId, AdCompleteListener callback) {
        String adId = Util.randomName("ad_");
        // Same registry pattern as loadBannerAd: the listener is in place before the availability
        // check.
        AdListenerRegistry.adListeners.put(adId, callback);
        if (isAdUnavailable()) {
            invokeAdCallback(PPAdError.ERROR_AD_NOT_INIT, adId);
        } else {
            activity.runOnUiThread(() -> loadInterstitial(adId, adUnitId));
        }
    }

    private void loadInterstitial(String adId, String adUnitId) {
        adMobManager.loadInterstitialAd(adId, adUnitId);
    }

    public final void showInterstitialAd(String adId, AdCompleteListener callback) {
        // The id comes from an earlier load; put replaces any listener still waiting under it, so
        // the new callback gets the next answer.
        AdListenerRegistry.adListeners.put(adId, callback);
        if (isAdUnavailable()) {
            invokeAdCallback(PPAdError.ERROR_AD_NOT_INIT, adId);
        } else {
            activity.runOnUiThread(() -> displayInterstitial(adId));
        }
    }

    private void loadRewardedVideo(String adId, String adUnitId) {
        adMobManager.loadRewardedVideoAd(adId, adUnitId);
    }

    public final void loadRewardedVideoAd(String adUnitId, AdCompleteListener callback) {
        String adId = Util.randomName("ad_");
        // Same registry pattern as requestInterstitial, for rewarded video.
        AdListenerRegistry.adListeners.put(adId, callback);
        if (isAdUnavailable()) {
            invokeAdCallback(PPAdError.ERROR_AD_NOT_INIT, adId);
        } else {
            activity.runOnUiThread(() -> loadRewardedVideo(adId, adUnitId));
        }
    }

    private void showRewardedVideo(String adId) {
        adMobManager.showRewardedVideoAd(adId);
    }

    public final void showRewardedVideoAd(String adId, AdCompleteListener callback) {
        // As with showInterstitialAd, the new callback replaces any listener still waiting under
        // this id.
        AdListenerRegistry.adListeners.put(adId, callback);
        if (isAdUnavailable()) {
            invokeAdCallback(PPAdError.ERROR_AD_NOT_INIT, adId);
        } else {
            activity.runOnUiThread(() -> showRewardedVideo(adId));
        }
    }

    /**
     * Removes the listener before calling it, so each ad id is answered at most once. Later calls
     * with the same id, or unknown ids, do nothing.
     */
    public static void invokeAdCallback(int code, String adId) {
        AdCompleteListener listener = AdListenerRegistry.adListeners.get(adId);
        if (listener != null) {
            // Removing the listener before calling it means a listener that triggers another
            // answer for the same id is not called twice.
            AdListenerRegistry.adListeners.remove(adId);
        }
        if (listener != null) {
            listener.onComplete(code, adId);
        }
    }

    public final void closeBannerAd(String adId, AdCompleteListener callback) {
        // The callback is registered under the banner's id, and AdMob's next answer for that id
        // goes to it.
        AdListenerRegistry.adListeners.put(adId, callback);
        if (isAdUnavailable()) {
            invokeAdCallback(PPAdError.ERROR_AD_NOT_INIT, adId);
        } else {
            activity.runOnUiThread(() -> closeBanner(adId));
        }
    }

    /**
     * This path bypasses the listener registry and answers 68401 with an empty id directly when
     * AdMob is absent.
     */
    public final void showOpenAd(AdCompleteListener callback) {
        if (adMobManager == null) {
            callback.onComplete(68401, "");
        } else {
            // The listener goes straight to AdMobManager, so the open ad is never added to the
            // registry.
            activity.runOnUiThread(() -> displayOpenAd(callback));
        }
    }

    /**
     * Ads are unavailable when AdMob was not set up (empty app id) or the activity is finishing or
     * destroyed.
     * Callers then get code -2.
     */
    public final boolean isAdUnavailable() {
        return adMobManager == null || !Util.isLive(activity);
    }

    private void displayBanner(String adId, String position) {
        adMobManager.showBannerAd(adId, position);
    }

    private void loadBanner(String adId, String adUnitId, String size) {
        adMobManager.loadBannerAd(adId, adUnitId, size);
    }

    private void closeBanner(String adId) {
        adMobManager.closeBannerAd(adId);
    }

    private void displayInterstitial(String adId) {
        adMobManager.showInterstitialAd(adId);
    }

    private void displayOpenAd(AdCompleteListener listener) {
        adMobManager.showOpenAd(listener);
    }

    public final void showBannerAd(String adId, String position, AdCompleteListener callback) {
        // Same pattern as the other V1 calls: register under the id, then answer -2 or post to the
        // UI thread.
        AdListenerRegistry.adListeners.put(adId, callback);
        if (isAdUnavailable()) {
            invokeAdCallback(PPAdError.ERROR_AD_NOT_INIT, adId);
        } else {
            activity.runOnUiThread(() -> displayBanner(adId, position));
        }
    }

    public final void hideBannerAd(String adId, AdCompleteListener callback) {
        // Hiding follows the same register-then-post pattern as showing.
        AdListenerRegistry.adListeners.put(adId, callback);
        if (isAdUnavailable()) {
            invokeAdCallback(PPAdError.ERROR_AD_NOT_INIT, adId);
        } else {
            activity.runOnUiThread(() -> hideBanner(adId));
        }
    }

    private void hideBanner(String adId) {
        adMobManager.hideBannerAd(adId);
    }

    /**
     * Positive codes are logged as a code event. Otherwise the name is logged as a common event,
     * and nothing is logged when the code is not positive and the name is empty.
     */
    private void logErrorCode(String errorName, int errorCode) {
        if (errorCode > 0) {
            String eventName = activity.getString(R.string.sdk_event_name_code);
            JSONObject jsonObject = new JSONObject();
            try {
                // The code is stored as a string, for example "code":"7", matching logAdEvent.
                jsonObject.put("code", String.valueOf(errorCode));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            logEvent(eventName, null, 1, jsonObject.toString());
        } else if (!TextUtils.isEmpty(errorName)) {
            logCommonEvent(errorName);
        }
    }

    /**
     * The mediation value "none" with code 0 marks a plain load.
     */
    public static void logAdEvent(SeldaLiaManager manager, String typeName, String typeValue, int errorCode) {
        // For a load, the event is {"type":"code","mediation":"none","code":"0"}.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", typeName);
            jsonObject.put("mediation", typeValue);
            jsonObject.put("code", String.valueOf(errorCode));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The manager is passed in explicitly so the static method can reach its activity and
        // logEvent.
        String eventName = manager.activity.getString(R.string.sdk_event_name_ad);
        manager.logEvent(eventName, null, 1, jsonObject.toString());
    }

    public final void logCommonEvent(String typeName) {
        String eventName = activity.getString(R.string.sdk_event_name_common);
        // For example, logCommonEvent("sdk_init") sends the common event with {"type":"sdk_init"}.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", typeName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        logEvent(eventName, null, 1, jsonObject.toString());
    }

    public final void logPopupEvent(String typeName, String typeValue) {
        // For example, logPopupEvent("tos","show") sends {"type":"tos","state":"show"}.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", typeName);
            jsonObject.put("state", typeValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String eventName = activity.getString(R.string.sdk_event_name_popup);
        logEvent(eventName, null, 1, jsonObject.toString());
    }

    public final void showInterstitialV2(OnAdCompleteListener callback) {
        // The V2 calls skip the listener registry and isAdUnavailable; AdManager gets the listener
        // directly on the UI thread.
        activity.runOnUiThread(() -> showInterstitialOnUi(callback));
    }

    private void showInterstitialOnUi(OnAdCompleteListener listener) {
        AdManager.getInstance().showInterstitial(activity, listener);
    }

    public final void showRewardedV2(OnAdCompleteListener listener) {
        activity.runOnUiThread(() -> showRewardedOnUi(listener));
    }

    private void showRewardedOnUi(OnAdCompleteListener listener) {
        AdManager.getInstance().showRewarded(activity, listener);
    }

    public final void showBannerV2(String placement, OnAdCompleteListener listener) {
        activity.runOnUiThread(() -> showBannerOnUi(placement, listener));
    }

    private void showBannerOnUi(String placement, OnAdCompleteListener listener) {
        AdManager.getInstance().showBanner(activity, placement, listener);
    }

    public final void closeBannerV2(OnAdCompleteListener listener) {
        // Close and hide pass only the listener, since AdManager tracks a single banner.
        activity.runOnUiThread(() -> AdManager.getInstance().closeBanner(listener));
    }

    public final void hideBannerV2(OnAdCompleteListener listener) {
        activity.runOnUiThread(() -> AdManager.getInstance().hideBanner(listener));
    }

    /**
     * Runs on the UI thread. Empty text only shows the "copy empty" toast.
     */
    public static void copyToClipboard(Activity activity, String text) {
        activity.runOnUiThread(() -> {
            if (TextUtils.isEmpty(text)) {
                Util.toast(activity, activity.getString(R.string.copy_empty));
                return;
            }
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // The clip label is the fixed string "text"; only the content comes from the
                // caller.
                ClipData clip = ClipData.newPlainText("text", text);
                try {
                    clipboard.setPrimaryClip(clip);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The toast shows the copied text on its own line, followed by the success
                // message.
                Util.toast(activity, text + "\n" + activity.getString(R.string.copy_success));
            } else {
                Util.toast(activity, activity.getString(R.string.copy_fail));
            }
        });
    }

    private void copySupportText(String email) {
        if (!TextUtils.isEmpty(email)) copyToClipboard(activity, email);
    }

    private void copyTextIfNotEmpty(String text) {
        if (!TextUtils.isEmpty(text)) copyToClipboard(activity, text);
    }

    /**
     * The template's #MAIL# marker is replaced by the address. The negative button copies the
     * address to the clipboard.
     */
    public final void showFeedbackDialog(String email) {
        String title = activity.getString(R.string.give_marking_feed_title);
        if (TextUtils.isEmpty(email)) {
            // An empty argument falls back to the configured feedback address before the template
            // is filled.
            email = activity.getString(R.string.give_marking_feed_email);
        }
        String template = activity.getString(R.string.give_marking_feed_msg);
        String message = template.contains("#MAIL#") ? template.replace("#MAIL#", email) : template;
        String supportYes = activity.getString(R.string.support_button_yes);
        // "gone" hides the positive button when no usable mail address is given
        String buttonYes = TextUtils.isEmpty(email) || !email.contains("@") ? "gone" : supportYes;
        String buttonNo = activity.getString(R.string.give_marking_feed_no);
        // email is reassigned above, so a final copy is needed for the lambda to capture.
        String mail = email;
        DialogManager.getInstance().showCancelableSimpleDialog(activity, false, title, message, buttonYes,
                this::openSupportPageForUser, buttonNo, () -> copySupportText(mail));
    }

    public final void showSupportDialog(String email) {
        String title = activity.getString(R.string.support_title);
        if (TextUtils.isEmpty(email)) {
            email = activity.getString(R.string.support_email);
        }
        String template = activity.getString(R.string.support_msg);
        String message = template.contains("#MAIL#") ? template.replace("#MAIL#", email) : template;
        String buttonYes = activity.getString(R.string.support_button_yes);
        String buttonNo = activity.getString(R.string.support_button_no);
        String mail = email;
        // Unlike the feedback dialog, the positive button is always shown, and "no" copies the
        // address only when it is non-empty.
        DialogManager.getInstance().showCancelableSimpleDialog(activity, true, title, message, buttonYes,
                this::openSupportPageForUser, buttonNo, () -> copyTextIfNotEmpty(mail));
    }

    /**
     * "Yes" opens this app's store page. "No" falls through to the feedback dialog.
     */
    public final void showRateDialog(String email) {
        String title = activity.getString(R.string.give_marking_title);
        String message = activity.getString(R.string.give_marking_msg);
        String buttonYes = activity.getString(R.string.give_marking_yes);
        String buttonNo = activity.getString(R.string.give_marking_no);
        // Both actions are lambdas, so the email captured here is the raw argument;
        // showFeedbackDialog applies its own fallback.
        DialogManager.getInstance().showCancelableSimpleDialog(activity, true, title, message, buttonYes,
                () -> openOwnStorePage(), buttonNo, () -> openFeedbackDialog(email));
    }

    private void openOwnStorePage() {
        openStorePage(DeviceInfo.packageName);
    }

    private void openFeedbackDialog(String email) {
        showFeedbackDialog(email);
    }

    /**
     * Same flow as checkVersionStart but with separate log event names. Here the listener must not
     * be null.
     */
    public final void checkUpdate(CommonJsonCompleteListener listener) {
        logCommonEvent("check_version_ui_start");
        // The first lambda handles the update branch and the second the pass branch; only the pass
        // branch reaches the listener.
        UpgradeChecker.checkUpgradeWithFallback(activity,
                (code, result) -> onUiUpdateCheck(code, result),
                (code, result) -> dispatchUiResult(listener, code, result));
    }

    private void onUiUpdateCheck(int code, JSONObject result) {
        logCommonEvent("check_version_ui_update");
        // Opening the store and copying the app name run on the UI thread.
        activity.runOnUiThread(this::openUpdatePage);
    }

    private void dispatchUiResult(CommonJsonCompleteListener listener, int code, JSONObject result) {
        // The pass event is logged on the UI thread just before the listener is called.
        activity.runOnUiThread(() -> onUiVersionPass(listener, code, result));
    }

    private void onUiVersionPass(CommonJsonCompleteListener listener, int code, JSONObject result) {
        logCommonEvent("check_version_ui_pass");
        listener.onComplete(code, result);
    }

    private void onVersionUpdateCheck(int code, JSONObject result) {
        logCommonEvent("check_version_update");
        activity.runOnUiThread(this::openUpdateStore);
    }

    private void dispatchVersionPass(CommonJsonCompleteListener listener, int code, JSONObject result) {
        activity.runOnUiThread(() -> onVersionCheckPass(listener, code, result));
    }

    private void onVersionCheckPass(CommonJsonCompleteListener listener, int code, JSONObject result) {
        logCommonEvent("check_version_pass");
        if (listener != null) {
            listener.onComplete(code, result);
        }
    }

    public final void checkVersionV2(CommonJsonCompleteListener listener) {
        logCommonEvent("check_version_v2_start");
        // Unlike checkVersionStart, this variant never opens the store; it only logs and reports
        // the result.
        UpgradeChecker.checkUpgrade(activity, (code, result) -> onVersionV2End(listener, code, result));
    }

    private void onVersionV2End(CommonJsonCompleteListener listener, int code, JSONObject result) {
        logCommonEvent("check_version_v2_end");
        // The listener is called without a null check, so it must not be null.
        activity.runOnUiThread(() -> listener.onComplete(code, result));
    }

    /**
     * With upgrade checks enabled, login starts only from the "pass" callback. The update branch
     * opens the store and never logs in.
     */
    public final void startLoginWithCheck(LoginCompleteListener listener) {
        // With checks disabled, login starts at once and check_version_skip is logged instead.
        if (Util.DISABLE_UPGRADE_CHECK) {
            logCommonEvent("check_version_skip");
            startLogin(listener);
        } else {
            checkVersionStart((code, response) -> startLoginAfterUpgrade(listener, code, response));
        }
    }

    private void startLoginAfterUpgrade(LoginCompleteListener listener, int code, JSONObject response) {
        // The code and response from the version check are ignored; any pass result starts the
        // Google sign-in.
        startLogin(listener);
    }

    /**
     * Logs in with the device id as both user ids, with no Google sign-in screen.
     */
    public final void loginWithUserData(LoginCompleteListener listener) {
        UserData userData = new UserData(DeviceInfo.deviceId, DeviceInfo.deviceId, "", "0");
        // This replaces loginManager, so a later logout uses this helper.
        loginManager = new GoogleLoginHelper(activity, (code, data) -> onLoginResult(listener, code, data));
        loginManager.loginWithUserData(userData);
    }

    /**
     * Same handling as onLoginComplete, but without the login_callback event.
     */
    private void onLoginResult(LoginCompleteListener listener, int code, UserData data) {
        if (data != null) {
            UserDataStore.saveOpenUserData(activity, data);
            checkPolicy(data);
        }
        if (listener != null) {
            listener.onComplete(code, data);
        }
    }

    public final void logout(LoginCompleteListener listener) {
        // loginManager is set only by startLogin or loginWithUserData, so one of them must have
        // run on this manager first.
        loginManager.logout((code, data) -> {
            if (listener != null) {
                listener.onComplete(code, data);
            }
        });
    }

    /**
     * An empty string or "0" gives the 150 ms default. Non-numeric input throws
     * NumberFormatException.
     */
    public final void vibrate(String duration) {
        // The text is parsed as an int, so "300" gives 300 ms, and a value outside the int range
        // throws.
        long time = TextUtils.isEmpty(duration) ? 0 : Integer.parseInt(duration);
        if (time == 0) {
            time = 150;
        }
        Vibrator vibrator;
        // API 31+ obtains the vibrator through VibratorManager. Older versions use the deprecated
        // service.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            // On API 31 and later, the default vibrator from VibratorManager is used.
            vibrator = vibratorManager.getDefaultVibrator();
        } else {
            //noinspection deprecation
            vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vibrator != null) {
            // VibrationEffect needs API 26. Older versions use the plain millisecond call.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(time);
            }
        }
    }

    public final void showRedeemDialog(String code, CommonJsonCompleteListener listener) {
        // The redeem dialog is built on the UI thread, whatever thread the caller is on.
        activity.runOnUiThread(() -> showRedeemDialogOnUi(code, listener));
    }

    private void showRedeemDialogOnUi(String code, CommonJsonCompleteListener listener) {
        RedeemHelper.showRedeemDialog(activity, code, listener);
    }

    /**
     * A missing user is always reported as -1, whatever code the login returned.
     */
    public final void loginWithFacebook(LoginCompleteListener listener) {
        FacebookLoginHelper.getInstance(activity).login((errorCode, userData) -> {
            if (userData == null) { errorCode = -1; }
            if (listener != null) { listener.onComplete(errorCode, userData); }
        });
    }

    public final void fetchUserWithFriends(CommonJsonCompleteListener listener) {
        // The login result goes to fetchUserFriends, which calls the listener without a null
        // check.
        FacebookLoginHelper.getInstance(activity).login((code, data) -> fetchUserFriends(listener, code, data));
    }

    /**
     * Success answers 0 with uid, name, avatar and friends. Without a user id, the login code is
     * passed on with null data.
     */
    private void fetchUserFriends(CommonJsonCompleteListener listener, int code, UserData data) {
        if (data != null && !TextUtils.isEmpty(data.getId())) {
            String uid = data.getId();
            // The friends list is fetched only after a login that produced a user id; the uid is
            // captured before the asynchronous call.
            FacebookLoginHelper.getInstance(activity).fetchFriends((friends) -> {
                JSONObject result = new JSONObject();
                try {
                    result.put("uid", uid);
                    result.put("name", data.getName());
                    result.put("avatar", data.getAvatar());
                    result.put("friends", friends);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A JSON error still answers 0, with whatever fields were put before it.
                listener.onComplete(0, result);
            });
        } else {
            listener.onComplete(code, null);
        }
    }

    private void openUpdateStore() {
        // After launching the store, DeviceInfo.appName is copied to the clipboard, with the usual
        // copy toast.
        openStorePage(DeviceInfo.packageName);
        String appName = DeviceInfo.appName;
        copyToClipboard(activity, appName);
    }

    private void openUpdatePage() {
        // Same steps as openUpdateStore, used by the checkUpdate path.
        openStorePage(DeviceInfo.packageName);
        String appName = DeviceInfo.appName;
        copyToClipboard(activity, appName);
    }

    /**
     * Tries the Play Store app first, then the web store page, then shows an error toast when
     * neither can be opened.
     */
    public final void openStorePage(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // resolveActivity returns null when no installed app handles the market: link, which
        // triggers the web fallback.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                Util.toast(activity,  activity.getString(R.string.open_market_error));
            }
        }
    }

    public final void openWebView(String url, String title, CommonStringCompleteListener listener) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        // An empty url or title is left out of the intent rather than sent as an empty extra.
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("url", url);
        }
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("title", title);
        }
        webViewListener = listener;
        // The result comes back with request code 10025. Only one webViewListener is kept, so a
        // second call replaces the first.
        activity.startActivityForResult(intent, 10025);
        // The slide animation replaces the default transition; 0 keeps the outgoing activity
        // without an exit animation.
        activity.overridePendingTransition(R.anim.slide_up_right, 0);
    }

    /**
     * Configuration entries are copied into a JSON object and answered with code 0 (an empty
     * object when the map is null). The answer is -1 with null until the deferred loader exists.
     */
    public final void fetchMetadata(CommonJsonCompleteListener listener) {
        if (metadataLoader != null) {
            // Each call starts a new fetchConfig, and every entry is copied in as a string field.
            metadataLoader.fetchConfig((map) -> {
                JSONObject result = new JSONObject();
                if (map != null) {
                    try {
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            result.put(entry.getKey(), entry.getValue());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (listener != null) {
                    listener.onComplete(0, result);
                }
            });
        } else {
            if (listener != null) {
                // The -1 with null is given only while the deferred loader does not exist yet.
                listener.onComplete(-1, null);
            }
        }
    }

    /**
     * The first callback fires when an update is required: it opens the store page and copies the
     * app name. The second passes the result to the listener on the UI thread.
     */
    public final void checkVersionStart(CommonJsonCompleteListener listener) {
        logCommonEvent("check_version_start");
        // The update branch goes to onVersionUpdateCheck, and the pass branch goes to the listener
        // through dispatchVersionPass.
        UpgradeChecker.checkUpgradeWithFallback(activity,
                (code, result) -> onVersionUpdateCheck(code, result),
                (code, result) -> dispatchVersionPass(listener, code, result));
    }

    private void onNotificationAdded(String event, CommonJsonCompleteListener listener, int code, JSONObject response) {
        // Only a 0 result is logged, but the listener is always called, so it must not be null.
        if (code == 0) {
            Util.log("notification event: " + event + " type: add");
        }
        listener.onComplete(code, response);
    }

    private void onNotificationRemoved(String event, CommonJsonCompleteListener listener, int code, JSONObject response) {
        if (code == 0) {
            Util.log("notification event: " + event + " type: remove");
        }
        listener.onComplete(code, response);
    }

    public final void openSupportPage() {
        // This plain page gets no user, version or system metadata, unlike
        // openSupportPageWithMetadata.
        String url = activity.getString(R.string.pp_support_page_url);
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_up_right, 0);
    }

    public final void openSupportPageForUser() {
        final String game = DeviceInfo.appName;
        // The stored open user id is passed as userIdAndLevel, so an id that contains ':' would be
        // split into an id and a level.
        final String token = UserDataStore.getOpenUserId();
        openSupportPageWithMetadata(game, token);
    }

    /**
     * userIdAndLevel may be "id:level". For example, "abc:12" sends userId "abc" and level "12",
     * and "abc:" an empty level, while without a colon the whole string is the id and level is
     * empty.
     */
    public final void openSupportPageWithMetadata(String game, String userIdAndLevel) {
        String userId = userIdAndLevel;
        String level = "";
        if (userIdAndLevel.contains(":")) {
            // With -1, "a:b:c" gives userId "a" and level "b", and the part after the second colon
            // is dropped.
            String[] strings = userIdAndLevel.split(":", -1);
            userId = strings[0];
            level = strings[1];
        }
        JSONObject json = new JSONObject();
        String metadata = "";
        Map<String, Object> map = null;
        try {
            SystemInfo systemInfo;
            // SystemInfo is created lazily under its lock so concurrent callers share one
            // instance. Any failure leaves map null and only the base fields are sent.
            synchronized (SystemInfo.LOCK) {
                if (SystemInfo.instance == null) {
                    SystemInfo.instance = new SystemInfo(activity);
                }
                systemInfo = SystemInfo.instance;
            }
            map = systemInfo.metadata;
        } catch (Exception ignore) { }
        try {
            // URLEncoder uses form encoding, so a space becomes "+": "My Game" becomes "My+Game".
            game = URLEncoder.encode(game, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If encoding fails, the game parameter is sent empty.
            game = "";
        }
        try {
            json.put("userId", userId);
            json.put("platform", "Android");
            json.put("version", DeviceInfo.appVersionName);
            json.put("level", level);
            String purchase = UserDataStore.purchaseCountData;
            // Purchase data is sent with a "$" prefix, and "$0" when nothing is stored.
            json.put("purchase", "$" + (purchase == null ? "0" : purchase));
            if (map != null) {
                for (Map.Entry<String, Object> entry: map.entrySet()) {
                    // System metadata is written after the base fields and replaces any of them
                    // with the same key.
                    json.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            // The JSON is Base64-encoded into the metadata query parameter. The game name alone is
            // URL-encoded.
            metadata = Util.base64Encode(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For example: ?game=My%20Game&metadata=eyJ1c2Vy...&lang=en-US.
        String query = "?game=%s&metadata=%s&lang=%s";
        // The languageTag comes from DeviceInfo, filled by initLocale in the constructor.
        query = String.format(query, game, metadata, DeviceInfo.languageTag);
        String url = activity.getString(R.string.pp_support_page_new_url) + query;
        String title = activity.getString(R.string.pp_support_nav_title);
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_up_right, 0);
    }

    public final void shareApp(String title, String text, String content) {
        // A configured Singular share link takes priority. The Play Store referrer link is the
        // fallback.
        if (!TextUtils.isEmpty(activity.getString(R.string.singular_share_link))) {
            // The return skips the store-link path; the shortened link arrives asynchronously and
            // is shared through shareWithLink.
            ShareHelper.shortenShareLink(activity, content, (code, link) -> shareWithLink(text, title, code, link));
            return;
        }
        String appName = activity.getString(R.string.app_name);
        String packageName = DeviceInfo.packageName;
        Uri.Builder referrer = new Uri.Builder();
        // These utm parameters form the referrer, which is then URL-encoded again as a single
        // parameter value of the store link.
        referrer.appendQueryParameter("utm_source", "bluefin.example");
        referrer.appendQueryParameter("utm_medium", "share");
        referrer.appendQueryParameter("utm_term", "share");
        referrer.appendQueryParameter("utm_content", content);
        referrer.appendQueryParameter("utm_campaign", appName);
        Uri.Builder storeLink = new Uri.Builder();
        // Putting the whole base URL in encodedPath makes toString() return it unchanged with the
        // query added: .../details?id=pkg&referrer=utm_source%3D...
        storeLink.encodedPath("https://play.google.com/store/apps/details");
        storeLink.appendQueryParameter("id", packageName);
        // drop the leading '?' of the encoded referrer query
        storeLink.appendQueryParameter("referrer", referrer.toString().substring(1));
        String link = storeLink.toString();
        // Non-empty text comes first on its own line, and the store link follows.
        String message = (TextUtils.isEmpty(text) ? "" : text + "\n") + link;
        ShareHelper.share(activity, title, message);
    }

    private void shareWithLink(String text, String title, int code, String link) {
        // The code from the shortener is ignored, so the share sheet opens with whatever link came
        // back.
        String message = ShareHelper.joinTextAndLink(text, link);
        ShareHelper.share(activity, title, message);
    }

    /**
     * Schedules a one-shot wake-up alarm that broadcasts TIMER_ACTION after the given number of
     * seconds. Each event name keeps one request code, so rescheduling the same event replaces its
     * alarm instead of adding a second one. The listener gets 0 once the alarm is set, or -1 when
     * no alarm service is available.
     */
    public final void scheduleNotification(String event, String title, String body, String seconds, CommonJsonCompleteListener listener) {
        Context context = activity;
        // A non-numeric string throws NumberFormatException before anything is scheduled or
        // reported.
        int second = Integer.parseInt(seconds);
        // The activity's class name travels in the broadcast, so whoever handles the alarm can
        // tell which activity scheduled it.
        String className = activity.getLocalClassName();
        CommonJsonCompleteListener resultListener = (code, response) -> onNotificationAdded(event, listener, code, response);
        Intent intent = new Intent();
        intent.setAction(DeviceInfo.packageName + ".TIMER_ACTION");
        intent.putExtra("id", event);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("class_name", className);
        LinkedHashMap<String, Integer> map = AppPrefs.getAlarmTimerMap(context);
        int code = 0;
        if (map.containsKey(event)) {
            // A null stored value is treated like no entry, leaving code at 0.
            Integer n = map.get(event);
            if (n != null) {
                code = n;
            }
        }
        // A stored code of 0 counts as "no code yet", so AppPrefs.nextCount must never hand out 0,
        // or the event would look unscheduled to cancelNotification.
        if (code == 0) {
            code = AppPrefs.nextCount(context);
        }
        int id = code;
        // PendingIntent matching ignores extras, so this request code plus the TIMER_ACTION action
        // is what identifies the alarm. cancelNotification rebuilds the intent without extras and
        // still matches it.
        PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, Util.getPendingIntentFlag());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int status = -1;
        if (alarmManager != null) {
            status = 0;
            long now = System.currentTimeMillis();
            // The multiply is done in long: "5" gives now + 5000 ms, and large second counts
            // cannot overflow int.
            long trigger = now + second * 1000L;
            alarmManager.set(AlarmManager.RTC_WAKEUP, trigger, pi);
            // The event's code is stored only after the alarm is set; cancelNotification needs it
            // to find the same PendingIntent.
            AppPrefs.saveAlarmTimer(context, event, id);
        }
        // The listener is answered right away, with -1 when there is no AlarmManager, and it must
        // not be null, since onNotificationAdded calls it without a check.
        resultListener.onComplete(status, new JSONObject());
    }

    public final void cancelNotification(String event, CommonJsonCompleteListener listener) {
        Context context = activity;
        CommonJsonCompleteListener resultListener = (code, response) -> onNotificationRemoved(event, listener, code, response);
        LinkedHashMap<String, Integer> map = AppPrefs.getAlarmTimerMap(context);
        int code = 0;
        if (map.containsKey(event)) {
            Integer n = map.get(event);
            if (n != null) {
                code = n;
            }
        }
        // 68003 means no alarm was ever recorded for this event name.
        if (code == 0) {
            resultListener.onComplete(68003, new JSONObject());
        } else {
            Intent intent = new Intent();
            intent.setAction(DeviceInfo.packageName + ".TIMER_ACTION");
            // This must use the same action and request code as scheduleNotification so the system
            // finds the existing PendingIntent to cancel.
            PendingIntent pi = PendingIntent.getBroadcast(context, code, intent, Util.getPendingIntentFlag());
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            int status = -1;
            if (alarmManager != null) {
                status = 0;
                // The alarm and its stored code are removed together, so a later schedule for the
                // same event gets a new code from AppPrefs.nextCount.
                alarmManager.cancel(pi);
                AppPrefs.removeAlarmTimer(context, event);
            }
            resultListener.onComplete(status, new JSONObject());
        }
    }

    /**
     * Routes the purchase outcome through onPurchase, replacing any earlier purchaseListener on
     * PayManager.
     */
    public final void queryPurchases(String sku, String productId, CommonListCompleteListener listener) {
        PayManager manager = PayManager.getInstance();
        manager.purchaseListener = this::onPurchase;
        // The sku, productId and listener go straight to PayManager, and the purchase outcome
        // comes back through onPurchase.
        manager.startPurchase(activity, sku, productId, listener);
    }
}
