/*
 * Gives a host activity one set of static entry points into the SDK and passes each call to the
 * SeldaLiaManager built by init, or to the PayManager, AdManager, DialogManager and
 * CrossingVideoManager singletons. The host must call init first, then forward its lifecycle
 * callbacks (onResume, onPause, onDestroy, onNewIntent, onActivityResult) so that ads, dialogs,
 * billing and sign-in results stay in step with the activity. onPause only hides the dialogs that
 * DialogManager holds, while onDestroy dismisses and clears them, ends the billing connection and
 * drops the AdManager singleton. Ad counts, pending ad callbacks and pending billing listeners
 * live in those singletons, so the getters and async waiters here read the same lists that the
 * load paths fill.
 */
package com.seldalia.nativesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.seldalia.nativesdk.interfaces.AdCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonJsonCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonListCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonStringCompleteListener;
import com.seldalia.nativesdk.interfaces.LoginCompleteListener;
import com.seldalia.nativesdk.interfaces.OnAdCompleteListener;
import com.seldalia.nativesdk.interfaces.OnAdNumCompleteListener;
import com.seldalia.nativesdk.lib.AppPrefs;
import com.seldalia.nativesdk.lib.CrossingVideoPlayer;
import com.seldalia.nativesdk.lib.DeviceInfo;
import com.seldalia.nativesdk.lib.DialogManager;
import com.seldalia.nativesdk.lib.ShareHelper;
import com.seldalia.nativesdk.lib.UserDataStore;
import com.seldalia.nativesdk.manager.AdMobManager;
import com.seldalia.nativesdk.model.UserData;
import com.seldalia.nativesdk.utils.Util;

import ads.AdManager;
import ads.SingularAnalytics;
import ads.FacebookLoginHelper;
import ads.GoogleLoginHelper;
import ads.PayManager;
import ads.SeldaLiaManager;

import app.notify.NotificationHelper;
import app.util.LocaleManager;
import app.util.ScreenUtils;

import logging.LogHelper;

import remote.CrossingVideoManager;
import remote.RedeemHelper;

import ui.BaseDialog;
import app.ui.LoadingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Static facade over SeldaLiaManager. Until init runs, every call does nothing: listeners are
 * never invoked, and getters return null, 0 or an empty list.
 */
public class NativeManager {
    /**
     * Set only by init and read by every method as the guard for "SDK ready". onDestroy does not
     * reset it, so after onDestroy later calls still reach the old manager and its activity.
     */
    public static SeldaLiaManager instance;

    /**
     * Each call builds a new SeldaLiaManager and replaces the one in instance; nothing here
     * releases the previous one.
     */
    public static void init(Activity activity) {
        instance = new SeldaLiaManager(activity);
        Util.log("SeldaLia Manager init");
    }

    /**
     * Answers the listener at once with a mapped billing code, or queues it while billing setup is
     * still pending; before init the listener is never called.
     */
    public static void onReady(CommonJsonCompleteListener listener) {
        Util.log("onReady");
        if (instance != null) {
            PayManager payManager = PayManager.getInstance();
            // errorBase is a static on PayManager, so the answer reflects the shared billing state
            // at the moment of this call and not any particular request.
            int state = PayManager.errorBase;
            // billing setup still pending: answer once it is done
            if (state == 68601) {
                // The listener is queued even when it is null, and it is not answered here.
                payManager.pendingProducts.add(listener);
            } else {
                // The raw state is translated by PayManager.mapResponseCode before it is reported;
                // the data argument is always null on this path.
                int code = PayManager.mapResponseCode(state);
                if (listener != null) {
                    listener.onComplete(code, null);
                }
            }
        }
    }

    /**
     * Restarts what onPause stopped: AdMob resumes, the current crossing video player resumes its
     * ad, ad auto-loads restart and DialogManager refreshes the dialogs that onPause hid.
     */
    public static void onResume() {
        SeldaLiaManager manager = instance;
        if (manager != null) {
            AdMobManager adMobManager = manager.adMobManager;
            if (adMobManager != null) {
                adMobManager.onResume();
            }
            CrossingVideoPlayer player = CrossingVideoManager.getInstance().currentPlayer;
            if (player != null) {
                player.resumeAd();
            }
            Intent intent = manager.intent;
            // The intent is the one stored by onNewIntent; only intents carrying the
            // pp_notification_id extra produce the notification log line.
            if (intent != null && intent.hasExtra("pp_notification_id")) {
                String notificationId = manager.intent.getStringExtra("pp_notification_id");
                // The extra is removed after it is read, so a later onResume with the same stored
                // intent does not log the same notification a second time.
                manager.intent.removeExtra("pp_notification_id");
                Util.log("notification event: " + notificationId + " type: return");
            }
            AdManager.getInstance().resumeAutoLoads();
            DialogManager.getInstance().refreshDialogs();
            Util.log("onResume");
        }
    }

    /**
     * Counterpart of onResume: AdMob pauses, the crossing video player hides its ad and every
     * non-null dialog in DialogManager.dialogs is hidden without being removed.
     */
    public static void onPause() {
        SeldaLiaManager manager = instance;
        if (manager != null) {
            AdMobManager adMobManager = manager.adMobManager;
            if (adMobManager != null) {
                adMobManager.onPause();
            }
            CrossingVideoPlayer player = CrossingVideoManager.getInstance().currentPlayer;
            if (player != null) {
                player.hideAd();
            }
            DialogManager dialogManager = DialogManager.getInstance();
            // Dialogs are hidden but kept in the list, so the DialogManager.refreshDialogs call in
            // onResume can bring them back.
            if (dialogManager.dialogs.size() != 0) {
                Iterator iterator = dialogManager.dialogs.iterator();
                while (iterator.hasNext()) {
                    Dialog dialog = (BaseDialog) iterator.next();
                    if (dialog != null) {
                        dialog.hide();
                    }
                }
            }
            Util.log("onPause");
        }
    }

    /**
     * Tears down the shared SDK state for the destroyed activity: AdMob, the AdManager singleton,
     * the billing connection and all dialogs, in that order.
     */
    public static void onDestroy() {
        SeldaLiaManager manager = instance;
        if (manager != null) {
            AdMobManager adMobManager = manager.adMobManager;
            if (adMobManager != null) {
                adMobManager.onDestroy();
            }
            // Queued AdManager callbacks are dropped first, so no runnable already posted to that
            // handler runs after activity and container are set to null below.
            AdManager.mainHandler.removeCallbacksAndMessages(null);
            AdManager.instance.activity = null;
            AdManager.instance.container = null;
            AdManager.instance = null;
            // endConnection closes the billing connection and the field is nulled, so PayManager
            // holds no client for this activity afterwards.
            PayManager payManager = PayManager.getInstance();
            BillingClient billingClient = payManager.billingClient;
            if (billingClient != null) {
                billingClient.endConnection();
                payManager.billingClient = null;
                Util.log("mBillingClient destroy");
            }
            // Unlike onPause, dialogs are dismissed and the list is cleared, so the refreshDialogs
            // call in a later onResume has nothing to bring back.
            DialogManager dialogManager = DialogManager.getInstance();
            if (dialogManager.dialogs.size() != 0) {
                Iterator iterator = dialogManager.dialogs.iterator();
                while (iterator.hasNext()) {
                    Dialog dialog = (BaseDialog) iterator.next();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
                dialogManager.dialogs.clear();
            }
            Util.log("onDestroy");
        }
        // This runs even when init never ran, so pending Util main-handler work is always
        // cancelled when the host forwards onDestroy.
        Util.getMainHandler().removeCallbacksAndMessages(null);
    }

    /**
     * The same intent is shared with SingularAnalytics and kept on the manager, where onResume
     * reads its notification extra.
     */
    public static void onNewIntent(Intent intent) {
        SeldaLiaManager manager = instance;
        if (manager != null) {
            SingularAnalytics.launchIntent = intent;
            manager.intent = intent;
        }
    }

    /**
     * Routes activity results by request code: 10021 goes to Google sign-in handling, 10025 to the
     * pending web view listener and any other code to the Facebook CallbackManager.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        SeldaLiaManager manager = instance;
        if (manager != null) {
            UserData userData = null;
            // Google sign-in result
            if (requestCode == 10021) {
                // If loginManager is null, a 10021 result is not handled here and falls through to
                // the else branch below, which passes it to the Facebook CallbackManager.
                GoogleLoginHelper loginHelper = manager.loginManager;
                if (loginHelper != null) {
                    if (requestCode == 10021) {
                        Activity activity = loginHelper.activity;
                        // The loading indicator is hidden before the result is read, so it is gone
                        // on success and on every failure path.
                        LoadingManager.getInstance().hide(activity);
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                        try {
                            // getResult throws ApiException for a failed sign-in, which sends
                            // control to the catch block with its status code.
                            GoogleSignInAccount account = task.getResult(ApiException.class);
                            if (account != null) {
                                String id = account.getId();
                                // An account with an empty id leaves userData null, so only
                                // loginWithUserData below reports it, as "login_null".
                                if (!TextUtils.isEmpty(id)) {
                                    String displayName = account.getDisplayName();
                                    if (displayName == null) {
                                        displayName = "";
                                    }
                                    // A missing photo URL becomes "", so UserData gets non-null
                                    // strings for both display name and photo.
                                    String photoUrl = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : "";
                                    account.getIdToken();
                                    GoogleLoginHelper.LoginFailureListener callback = loginHelper.failureListener;
                                    if (callback != null) {
                                        // The success callback fires before the user is saved and
                                        // before loginWithUserData, so it must not read UserDataStore
                                        // expecting the new user.
                                        callback.onFailure("login_call_success", 0);
                                    }
                                    userData = new UserData(id, displayName, photoUrl, "1");
                                }
                            }
                        } catch (ApiException e) {
                            // The status code drives both the toast text and the numeric code
                            // reported to failureListener.
                            int statusCode = e.getStatusCode();
                            Util.log("Login exception: " + e.getLocalizedMessage() + " code: " + statusCode);
                            String message = "Login fail, error code: " + statusCode;
                            // Four status codes get a specific message; any other keeps the
                            // generic form, for example "Login fail, error code: 8" for status 8.
                            if (statusCode == GoogleSignInStatusCodes.SIGN_IN_FAILED) {
                                message = GoogleSignInStatusCodes.getStatusCodeString(statusCode);
                            } else if (statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                                message = loginHelper.activity.getString(R.string.user_login_cancel);
                            } else if (statusCode == GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS) {
                                message = GoogleSignInStatusCodes.getStatusCodeString(statusCode);
                            } else if (statusCode == GoogleSignInStatusCodes.DEVELOPER_ERROR) {
                                message = loginHelper.activity.getString(R.string.user_login_sign_error);
                            }
                            Util.toast(loginHelper.activity, message);
                            Util.log("signInResult:failed reason= " + message);
                            int errorCode;
                            // Maps Google sign-in status codes to the SDK's own codes; for example
                            // SIGN_IN_CANCELLED reports 12501 and any status not listed reports
                            // 68000.
                            switch (statusCode) {
                                case GoogleSignInStatusCodes.RESOLUTION_REQUIRED:
                                    errorCode = 6;
                                    break;
                                case GoogleSignInStatusCodes.NETWORK_ERROR:
                                    errorCode = 7;
                                    break;
                                case GoogleSignInStatusCodes.INTERNAL_ERROR:
                                    errorCode = 68208;
                                    break;
                                case GoogleSignInStatusCodes.DEVELOPER_ERROR:
                                    errorCode = 68210;
                                    break;
                                case GoogleSignInStatusCodes.SIGN_IN_FAILED:
                                    errorCode = 68310;
                                    break;
                                case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                                    errorCode = 12501;
                                    break;
                                case GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS:
                                    errorCode = 68312;
                                    break;
                                default:
                                    errorCode = 68000;
                                    break;
                            }
                            // The mapped code is kept on the helper as well as passed to
                            // failureListener.
                            loginHelper.resultCode = errorCode;
                            int reportCode = 68000;
                            if (errorCode != 0) {
                                reportCode = errorCode;
                            }
                            GoogleLoginHelper.LoginFailureListener callback = loginHelper.failureListener;
                            if (callback != null) {
                                callback.onFailure("", reportCode);
                            }
                        }
                    }
                    if (userData != null) {
                        // Only a user with a non-empty id is saved, and this happens before
                        // loginWithUserData runs.
                        UserDataStore.saveOriginUserData(manager.activity, userData);
                    }
                    // This runs on every 10021 result. userData is null on an ApiException, a null
                    // account or an empty id, so loginWithUserData must accept null.
                    manager.loginManager.loginWithUserData(userData);
                    return;
                }
            }
            // Result of the web view started with request code 10025; it is only delivered when a
            // listener is waiting.
            if (requestCode == 10025) {
                if (manager.webViewListener != null) {
                    // The long "life" extra is sent as a string; without data or without the extra
                    // the listener gets "0".
                    long life = data != null ? data.getLongExtra("life", 0L) : 0L;
                    manager.webViewListener.onComplete(0, String.valueOf(life));
                    // The listener is cleared after one delivery, so a second 10025 result is not
                    // reported to it again.
                    manager.webViewListener = null;
                }
            } else {
                // everything else goes to the Facebook login callbacks
                CallbackManager callbackManager = FacebookLoginHelper.getInstance(manager.activity).callbackManager;
                if (callbackManager != null) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    public static void vibrate(String duration) {
        if (instance != null) {
            instance.vibrate(duration);
        }
    }

    /**
     * Works without init, since it uses the activity passed in; the keep-screen-on flag is only
     * added while Util.isLive reports the activity as usable.
     */
    public static void keepScreenOn(Activity activity) {
        if (Util.isLive(activity)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static void checkVersion(CommonJsonCompleteListener listener) {
        Util.log("checkVersion");
        if (instance != null) {
            instance.checkVersionStart(listener);
        }
    }

    public static void checkVersionAsync(CommonJsonCompleteListener listener) {
        Util.log("checkVersionAsync");
        if (instance != null) {
            instance.checkVersionV2(listener);
        }
    }

    public static void checkVersionUIAsync(CommonJsonCompleteListener listener) {
        Util.log("checkVersionUIAsync");
        if (instance != null) {
            instance.checkUpdate(listener);
        }
    }

    /**
     * Goes to SeldaLiaManager.loginWithUserData with the listener; this is a different overload
     * from the GoogleLoginHelper.loginWithUserData used in onActivityResult.
     */
    public static void guestLogin(LoginCompleteListener listener) {
        Util.log("guestLogin");
        if (instance != null) {
            instance.loginWithUserData(listener);
        }
    }

    public static void facebookLogin(LoginCompleteListener listener) {
        Util.log("facebookLogin");
        if (instance != null) {
            instance.loginWithFacebook(listener);
        }
    }

    /**
     * Logs out of Facebook through LoginManager and drops the helper's CallbackManager, then
     * reports completion at once; a null listener is skipped.
     */
    public static void facebookLogout(CommonCompleteListener listener) {
        Util.log("facebookLogout");
        if (instance != null) {
            FacebookLoginHelper helper = FacebookLoginHelper.getInstance(instance.activity);
            LoginManager.getInstance().logOut();
            helper.callbackManager = null;
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    public static void getFacebookFriends(CommonJsonCompleteListener listener) {
        Util.log("getFacebookFriends");
        if (instance != null) {
            instance.fetchUserWithFriends(listener);
        }
    }

    public static void startLogin(LoginCompleteListener listener) {
        Util.log("startLogin");
        if (instance != null) {
            instance.startLoginWithCheck(listener);
        }
    }

    /**
     * The current uid comes from getUid, which is "" when no user has been saved, and it is sent
     * together with openId.
     */
    public static void userDelete(String openId, CommonStringCompleteListener listener) {
        Util.log("userDelete");
        if (instance != null) {
            GoogleLoginHelper.deleteUser(instance.activity, openId, getUid(), listener);
        }
    }

    public static void userLogin(LoginCompleteListener listener) {
        Util.log("userLogin");
        if (instance != null) {
            instance.startLogin(listener);
        }
    }

    public static void logout(LoginCompleteListener listener) {
        Util.log("logout");
        if (instance != null) {
            instance.logout(listener);
        }
    }

    /**
     * Both purchase queries go straight to the shared PayManager; init is only checked here, not
     * used.
     */
    public static void getPurchasesAsync(CommonListCompleteListener listener) {
        Util.log("getPurchasesAsync");
        if (instance != null) {
            PayManager.getInstance().queryPurchases(listener);
        }
    }

    public static void getPurchasesHistoryAsync(CommonListCompleteListener listener) {
        Util.log("getPurchasesHistoryAsync");
        if (instance != null) {
            PayManager.getInstance().queryPurchaseHistory(listener);
        }
    }

    /**
     * Same as the three-argument form with null credentials.
     */
    public static void purchaseAsync(String productId, CommonListCompleteListener listener) {
        LogHelper.log("purchaseAsync ", productId);
        if (instance != null) {
            instance.queryPurchases(productId, null, listener);
        }
    }

    public static void purchaseAsync(String productId, String credentials, CommonListCompleteListener listener) {
        LogHelper.log("purchaseAsync ", productId);
        if (instance != null) {
            instance.queryPurchases(productId, credentials, listener);
        }
    }

    /**
     * Splits the comma list into product ids: "a,b" gives [a, b] and "a,,b" gives [a, "", b],
     * while trailing empty parts are dropped by String.split. products must not be null.
     */
    public static void getCatalogAsync(String products, CommonListCompleteListener listener) {
        LogHelper.log("getCatalogAsync ", products);
        if (instance != null) {
            // The list is copied into an ArrayList because Arrays.asList returns a fixed-size
            // list.
            List<String> productList = new ArrayList<>(Arrays.asList(products.split(",")));
            PayManager.getInstance().queryProductDetails(productList, listener);
        }
    }

    public static void consumePurchaseAsync(String purchases, CommonJsonCompleteListener listener) {
        LogHelper.log("consumePurchaseAsync ", purchases);
        if (instance != null) {
            PayManager.getInstance().consumePurchase(purchases, listener);
        }
    }

    /**
     * Banner, interstitial and rewarded init calls all bind the ad unit to the activity that init
     * stored.
     */
    public static void initBnAd(String adUnitId) {
        LogHelper.log("initBnAd ", adUnitId);
        if (instance != null) {
            AdManager.getInstance().initBanner(instance.activity, adUnitId);
        }
    }

    public static void getBannerAsync(String adUnitId, AdCompleteListener listener) {
        LogHelper.log("getBannerAsync ", adUnitId);
        if (instance != null) {
            // This overload passes an empty banner size, so the adaptive screen-width size is used.
            instance.loadBannerAd(adUnitId, "", listener);
        }
    }

    public static void showBnAdAsync(OnAdCompleteListener listener) {
        // A null position is passed on.
        showBnAdAsync(null, listener);
    }

    public static void showBnAdAsync(String position, OnAdCompleteListener listener) {
        LogHelper.log("showBnAdAsync ", position);
        if (instance != null) {
            instance.showBannerV2(position, listener);
        }
    }

    public static void closeBnAdAsync(OnAdCompleteListener listener) {
        Util.log("closeBnAdAsync");
        if (instance != null) {
            instance.closeBannerV2(listener);
        }
    }

    public static void hideBnAdAsync(OnAdCompleteListener listener) {
        Util.log("hideBnAdAsync");
        if (instance != null) {
            instance.hideBannerV2(listener);
        }
    }

    /**
     * Returns the number of banners currently held in AdManager.bannerAds, or 0 before init.
     */
    public static int getBnAd() {
        int count = 0;
        if (instance != null) {
            count = AdManager.getInstance().bannerAds.size();
        }
        Util.log("getBnAd " + count);
        return count;
    }

    /**
     * Answers at once when at least one banner is loaded; otherwise the listener is added to
     * AdManager.bannerLoadCallbacks and is not answered here.
     */
    public static void getBnAdAsync(OnAdNumCompleteListener listener) {
        Util.log("getBnAdAsync");
        if (instance != null) {
            AdManager manager = AdManager.getInstance();
            int count = manager.bannerAds.size();
            if (count > 0) {
                // listener is called without a null check, so it must be non-null whenever ads are
                // already loaded.
                listener.onComplete(count);
            } else {
                manager.bannerLoadCallbacks.add(listener);
            }
        }
    }

    public static void initItAd(String adUnitId) {
        LogHelper.log("initItAd ", adUnitId);
        if (instance != null) {
            AdManager.getInstance().initInterstitial(instance.activity, adUnitId);
        }
    }

    public static void getInterstitialAdAsync(String adUnitId, AdCompleteListener listener) {
        LogHelper.log("getInterstitialAdAsync ", adUnitId);
        if (instance != null) {
            instance.requestInterstitial(adUnitId, listener);
        }
    }

    public static void showItAdAsync(OnAdCompleteListener listener) {
        Util.log("showItAdAsync");
        if (instance != null) {
            instance.showInterstitialV2(listener);
        }
    }

    public static void showInterstitialAdAsync(String adId, AdCompleteListener listener) {
        LogHelper.log("showInterstitialAdAsync ", adId);
        if (instance != null) {
            instance.showInterstitialAd(adId, listener);
        }
    }

    /**
     * Same pattern as getBnAd, counting AdManager.interstitialAds.
     */
    public static int getItAd() {
        int count = 0;
        if (instance != null) {
            count = AdManager.getInstance().interstitialAds.size();
        }
        Util.log("getItAd " + count);
        return count;
    }

    /**
     * Same wait-or-answer pattern as getBnAdAsync, using interstitialLoadCallbacks as the queue.
     */
    public static void getItAdAsync(OnAdNumCompleteListener listener) {
        Util.log("getItAdAsync");
        if (instance != null) {
            AdManager manager = AdManager.getInstance();
            int count = manager.interstitialAds.size();
            if (count > 0) {
                listener.onComplete(count);
            } else {
                manager.interstitialLoadCallbacks.add(listener);
            }
        }
    }


    public static void initRwAd(String adUnitId) {
        LogHelper.log("initRwAd ", adUnitId);
        if (instance != null) {
            AdManager.getInstance().initRewarded(instance.activity, adUnitId);
        }
    }

    public static void getRewardedVideoAsync(String adUnitId, AdCompleteListener listener) {
        LogHelper.log("getRewardedVideoAsync ", adUnitId);
        if (instance != null) {
            instance.loadRewardedVideoAd(adUnitId, listener);
        }
    }

    public static void showRewardedVideoAsync(String adId, AdCompleteListener listener) {
        LogHelper.log("showRewardedVideoAsync ", adId);
        if (instance != null) {
            instance.showRewardedVideoAd(adId, listener);
        }
    }

    public static void showRwAdAsync(OnAdCompleteListener listener) {
        Util.log("showRwAdAsync");
        if (instance != null) {
            instance.showRewardedV2(listener);
        }
    }

    /**
     * Same pattern as getBnAd, counting AdManager.rewardedAds.
     */
    public static int getRwAd() {
        int count = 0;
        if (instance != null) {
            count = AdManager.getInstance().rewardedAds.size();
        }
        Util.log("getRwAd " + count);
        return count;
    }

    /**
     * Same wait-or-answer pattern as getBnAdAsync, using rewardedLoadCallbacks; listener must be
     * non-null when ads are present.
     */
    public static void getRwAdAsync(OnAdNumCompleteListener listener) {
        Util.log("getRwAdAsync");
        if (instance != null) {
            AdManager manager = AdManager.getInstance();
            int count = manager.rewardedAds.size();
            if (count > 0) {
                listener.onComplete(count);
            } else {
                manager.rewardedLoadCallbacks.add(listener);
            }
        }
    }

    public static void showOpenAd(AdCompleteListener listener) {
        Util.log("showOpenAd");
        if (instance != null) {
            instance.showOpenAd(listener);
        }
    }

    /**
     * Passes the caller's size string through; the two-argument overload passes "" instead.
     */
    public static void getBannerAsync(String adUnitId, String size, AdCompleteListener listener) {
        Util.log("getBannerAsync " + adUnitId + " " + size);
        if (instance != null) {
            instance.loadBannerAd(adUnitId, size, listener);
        }
    }

    public static void showBannerAsync(String adId, String position, AdCompleteListener listener) {
        Util.log("showBannerAsync " + adId + " position: " + position);
        if (instance != null) {
            instance.showBannerAd(adId, position, listener);
        }
    }

    public static void closeBannerAsync(String adId, AdCompleteListener listener) {
        LogHelper.log("closeBannerAsync ", adId);
        if (instance != null) {
            instance.closeBannerAd(adId, listener);
        }
    }

    public static void hideBannerAsync(String adId, AdCompleteListener listener) {
        LogHelper.log("hideBannerAsync ", adId);
        if (instance != null) {
            instance.hideBannerAd(adId, listener);
        }
    }

    /**
     * Opens the policy dialog with a null argument.
     */
    public static void policy() {
        Util.log("policy");
        if (instance != null) {
            instance.showPolicyDialog(null);
        }
    }

    /**
     * 跳转到谷歌市场升你给我们评分。
     */
    public static void appRating() {
        // Opens the store page for this app's own package name, whereas openMarket opens it for
        // any app id given.
        Util.log("appRating");
        if (instance != null) {
            instance.openStorePage(DeviceInfo.packageName);
        }
    }

    /**
     * The no-argument forms of feedback, support and giveMarking pass a null email to their
     * one-argument forms.
     */
    public static void feedback() {
        feedback(null);
    }

    public static void feedback(String email) {
        LogHelper.log("feedback ", email);
        if (instance != null) {
            instance.showFeedbackDialog(email);
        }
    }

    public static void support() {
        support(null);
    }

    public static void support(String email) {
        LogHelper.log("support ", email);
        if (instance != null) {
            instance.showSupportDialog(email);
        }
    }

    public static void supportPage() {
        Util.log("supportPage");
        if (instance != null) {
            instance.openSupportPage();
        }
    }

    public static void supportPageNew(String game, String userIdAndLevel) {
        Util.log("supportPageNew: " + game + " uid: " + userIdAndLevel);
        if (instance != null) {
            instance.openSupportPageWithMetadata(game, userIdAndLevel);
        }
    }

    public static void openWeb(String url, String title, CommonStringCompleteListener listener) {
        Util.log("openUrl: " + url + " title: " + title);
        if (instance != null) {
            instance.openWebView(url, title, listener);
        }
    }

    public static void remoteConfig(CommonJsonCompleteListener listener) {
        Util.log("remoteConfig");
        if (instance != null) {
            instance.fetchMetadata(listener);
        }
    }

    /**
     * moveTaskToBack returns false when the activity could not be moved, for example when nonRoot
     * is false and the activity is not the root of its task; that case is only logged.
     */
    public static void backend(boolean nonRoot) {
        Util.log("backend " + nonRoot);
        if (instance != null) {
            if (!instance.activity.moveTaskToBack(nonRoot)) Util.log("Activity move task to back Fail.");

        }
    }

    /**
     * Returns false before init rather than querying the system.
     */
    public static boolean isNotificationEnabled() {
        boolean result = false;
        if (instance != null) {
            result = NotificationHelper.areNotificationsEnabled(instance.activity);
        }
        return result;
    }

    /**
     * interval is passed on as a string, unparsed; the scheduling itself happens in
     * SeldaLiaManager.scheduleNotification.
     */
    public static void addLocalNotification(String timerId, String title, String body, String interval, CommonJsonCompleteListener listener) {
        Util.log("addLocalNotification " + timerId + " title: " + title + " message: " + body + " second: " + interval);
        if (instance != null) {
            instance.scheduleNotification(timerId, title, body, interval, listener);
        }
    }

    public static void removeLocalNotification(String timerId, CommonJsonCompleteListener listener) {
        LogHelper.log("removeLocalNotification ", timerId);
        if (instance != null) {
            instance.cancelNotification(timerId, listener);
        }
    }

    /**
     * Cancels every alarm recorded in the AppPrefs timer map, then empties the map and reports 0
     * with an empty JSONObject.
     */
    public static void clearLocalNotification(CommonJsonCompleteListener listener) {
        Util.log("clearLocalNotification");
        if (instance != null) {
            Activity activity = instance.activity;
            LinkedHashMap<String, Integer> map = AppPrefs.getAlarmTimerMap(activity);
            // Entries whose stored request code is null are skipped but are still removed by
            // clearAlarmTimerMap below.
            for (String timerId : map.keySet()) {
                Integer requestCode = map.get(timerId);
                if (requestCode != null) {
                    Intent intent = new Intent();
                    intent.setAction(DeviceInfo.packageName + ".TIMER_ACTION");
                    // A PendingIntent matches an existing one by request code and by the intent's
                    // action, data, type, component and categories, not its extras, so cancel only
                    // finds alarms built with this action, no component and the same request code.
                    PendingIntent sender = PendingIntent.getBroadcast(activity, requestCode, intent, Util.getPendingIntentFlag());
                    AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                    if (am != null) {
                        am.cancel(sender);
                    }
                }
            }
            // The map is cleared even when AlarmManager is unavailable and nothing was cancelled.
            AppPrefs.clearAlarmTimerMap(activity);
            if (listener != null) {
                listener.onComplete(0, new JSONObject());
            }
        }
    }

    public static void setLang(String lang) {
        LogHelper.log("setLang: ", lang);
        if (instance != null) {
            instance.showLanguageDialog(lang);
        }
    }

    /**
     * Applies the locale directly with LocaleManager instead of showing the language dialog as
     * setLang does, then reports 0 at once; listener must be non-null.
     */
    public static void setLangAsync(String lang, CommonJsonCompleteListener listener) {
        LogHelper.log("setLangAsync: ", lang);
        if (instance != null) {
            LocaleManager.setLocale(instance.activity, lang);
            listener.onComplete(0, null);
        }
    }

    /**
     * crossing video
     */
    public static void crossingVideoAsync(CommonJsonCompleteListener listener) {
        // Only fetches crossing video data through CrossingVideoManager; crossingVideo below shows
        // it through the manager.
        Util.log("crossingVideoAsync");
        if (instance != null) {
            CrossingVideoManager.getInstance().fetchCrossingVideo(listener);
        }
    }

    public static void crossingVideo() {
        Util.log("crossingVideo");
        if (instance != null) {
            instance.showCrossingVideo();
        }
    }

    public static void exit() {
        Util.log("exit");
        if (instance != null) {
            Util.finishAndQuit(instance.activity);
        }
    }

    /**
     * All three logEvent overloads send type 2 to SeldaLiaManager.logEvent; this one passes null
     * for both value and params.
     */
    public static void logEvent(String eventName) {
        LogHelper.log("logEvent ", eventName);
        if (instance != null) {
            instance.logEvent(eventName, null, 2, null);
            // An event whose name equals the crossing_handler_event string also shows the
            // crossing video, as crossingVideo() does. isEmpty guards the equals call
            // against null.
            if (!TextUtils.isEmpty(eventName) && eventName.equals(instance.activity.getString(R.string.crossing_handler_event))) {
                instance.showCrossingVideo();
            }
        }
    }

    public static void logEvent(String eventName, String params) {
        Util.log("logEvent " + eventName + " parameters: " + params);
        if (instance != null) {
            instance.logEvent(eventName, null, 2, params);
            if (!TextUtils.isEmpty(eventName) && eventName.equals(instance.activity.getString(R.string.crossing_handler_event))) {
                instance.showCrossingVideo();
            }
        }
    }

    public static void logEvent(String eventName, String value, String params) {
        Util.log("logEvent " + eventName + " value: " + value + " parameters: " + params);
        if (instance != null) {
            instance.logEvent(eventName, value, 2, params);
            if (!TextUtils.isEmpty(eventName) && eventName.equals(instance.activity.getString(R.string.crossing_handler_event))) {
                instance.showCrossingVideo();
            }
        }
    }

    public static void clipboardText(String text) {
        LogHelper.log("clipboardText ", text);
        if (instance != null) {
            SeldaLiaManager.copyToClipboard(instance.activity, text);
        }
    }

    /**
     * Sets a Firebase user property only when analytics and its Firebase instance exist and name
     * is non-empty; otherwise the call does nothing.
     */
    public static void setUserProperty(String name, String value) {
        Util.log("setUserProperty " + name + " value: " + value);
        if (instance != null) {
            SingularAnalytics analyticsManager = instance.analyticsManager;
            if (analyticsManager != null && analyticsManager.firebaseAnalytics != null && !TextUtils.isEmpty(name)) {
                // the string "null" clears the property
                if (value != null && value.equals("null")) {
                    value = null;
                }
                analyticsManager.firebaseAnalytics.setUserProperty(name, value);
            }
        }
    }

    /**
     * Parses the limit and stores it in the static AdMobManager.adLoadNumLimit; zero or negative
     * values leave the previous limit, for example "3" sets 3 and "0" changes nothing.
     */
    public static void setAdNumMax(String count) {
        LogHelper.log("setAdNumMax: ", count);
        if (instance != null && count != null) {
            // Integer.parseInt throws NumberFormatException for text that is not a whole number,
            // such as "3.5" or "".
            int adNum = Integer.parseInt(count);
            if (adNum > 0) {
                AdMobManager.adLoadNumLimit = adNum;
            }
        }
    }

    /**
     * adUnit is only logged; the call opens the same ad inspector as openAdInspector.
     */
    public static void loadAdTestSuite(String adUnit) {
        LogHelper.log("loadAdTestSuite ", adUnit);
        if (instance != null) {
            AdManager.showAdInspector(instance.activity);
        }
    }

    public static void giveMarking() {
        giveMarking(null);
    }

    public static void giveMarking(String email) {
        LogHelper.log("giveMarking ", email);
        if (instance != null) {
            instance.showRateDialog(email);
        }
    }

    /**
     * Empty or null messages show no toast.
     */
    public static void toast(String msg) {
        LogHelper.log("toast ", msg);
        if (instance != null) {
            if (!TextUtils.isEmpty(msg)) {
                Util.toast(instance.activity, msg);
            }
        }
    }

    public static void share(String title, String text, String linkContent) {
        // title is dereferenced before the init check, so it must be non-null even when init has
        // not run.
        Util.log("share " + title.length() + " text: " + text + " payload: " + linkContent);
        if (instance != null) {
            instance.shareApp(title, text, linkContent);
        }
    }

    /**
     * Sends the text, image URL, link and target channel to ShareHelper.shareWithShortLink with
     * the stored activity.
     */
    public static void shareApp(String text, String imageUrl, String link, String channel) {
        Util.log("shareApp " + text + " target: " + channel);
        if (instance != null) {
            ShareHelper.shareWithShortLink(instance.activity, text, imageUrl, link, channel);
        }
    }

    /**
     * Returns those of the comma separated apps that are installed.
     */
    public static List<String> shareAppCheck(String apps) {
        SeldaLiaManager manager = instance;
        ArrayList<String> result;
        if (manager != null) {
            Context context = manager.activity;
            result = new ArrayList<>();
            if (!TextUtils.isEmpty(apps)) {
                // Each name is first looked up as an alias in ShareHelper.sharePackages and
                // otherwise used as a package name. The result keeps the caller's names in their
                // order. For example, with only b installed, "a,,b" returns [b].
                for (String app : apps.split(",")) {
                    if (!TextUtils.isEmpty(app)) {
                        HashMap<String, String> packageNames = ShareHelper.sharePackages;
                        String packageName;
                        if (packageNames.containsKey(app)) {
                            packageName = packageNames.get(app);
                        } else {
                            packageName = app;
                        }
                        boolean installed;
                        if (!TextUtils.isEmpty(packageName)) {
                            try {
                                // getApplicationInfo reports a missing package by throwing
                                // NameNotFoundException, handled below; MATCH_UNINSTALLED_PACKAGES
                                // also finds apps uninstalled with their data kept.
                                installed = context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES) != null;
                            } catch (PackageManager.NameNotFoundException e) {
                                installed = false;
                            }
                        } else {
                            installed = false;
                        }
                        if (installed) {
                            result.add(app);
                        }
                    }
                }
            }
        } else {
            result = new ArrayList<>();
        }
        Util.log("shareAppCheck " + apps + " return: " + result.toString());
        return result;
    }

    /**
     * Answers asynchronously with the push token through SeldaLiaManager.getPushToken, while
     * getShareData returns the cached pushToken field directly.
     */
    public static void getShareDataAsync(CommonStringCompleteListener listener) {
        Util.log("getShareDataAsync");
        if (instance != null) {
            SeldaLiaManager.getPushToken(listener);
        }
    }

    /**
     * Passes uid and code unchanged to RedeemHelper; redeemUI instead shows a dialog where the
     * code is entered.
     */
    public static void redeem(String uid, String code, CommonJsonCompleteListener listener) {
        Util.log("redeem " + uid + " code: " + code);
        if (instance != null) {
            RedeemHelper.redeemCode(instance.activity, uid, code, listener);
        }
    }

    public static void redeemUI(String uid, CommonJsonCompleteListener listener) {
        LogHelper.log("redeemUI: ", uid);
        if (instance != null) {
            instance.showRedeemDialog(uid, listener);
        }
    }

    /**
     * Returns the Locale's toString form such as "en_US", or null before init.
     */
    public static String getLocale() {
        if (instance != null) {
            return Util.getLocale(instance.activity).toString();
        }
        return null;
    }

    public static String getLanguageCode() {
        if (instance != null) {
            return Util.getLangCode(instance.activity);
        }
        return null;
    }

    /**
     * Country is lower-cased with Locale.ROOT, so "US" becomes "us"; a locale without a country
     * gives "". Returns null before init or when the activity is not live.
     */
    public static String getCountryCode() {
        if (instance != null && Util.isLive(instance.activity)) {
            return Util.getLocale(instance.activity).getCountry().toLowerCase(Locale.ROOT);
        }
        return null;
    }

    /**
     * Returns 0 before init and falls back to 1 when the reported density is 0 or less.
     */
    public static float getScreenDensity() {
        float result = 0f;
        if (instance != null) {
            float density = ScreenUtils.getScreenMetrics(instance.activity).density;
            result = density > 0f ? density : 1f;
        }
        return result;
    }

    /**
     * Width and height come from ScreenUtils.getScreenMetrics and are 0 before init.
     */
    public static int getScreenWidth() {
        int result = 0;
        if (instance != null) {
            result = ScreenUtils.getScreenMetrics(instance.activity).width;
        }
        return result;
    }

    public static int getScreenHeight() {
        int result = 0;
        if (instance != null) {
            result = ScreenUtils.getScreenMetrics(instance.activity).height;
        }
        return result;
    }

    public static int getStatusBarHeight() {
        if (instance != null) {
            Context context = instance.activity;
            @SuppressLint("InternalInsetResource")
            int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                // getDimensionPixelOffset truncates the dimension to whole pixels.
                return context.getResources().getDimensionPixelOffset(id);
            }
        }
        return 0;
    }

    /**
     * These getters return null before init even though the DeviceInfo fields they read are
     * static.
     */
    public static String getVersion() {
        return instance == null ? null : DeviceInfo.appVersionName;
    }

    public static String getVersionCode() {
        return instance == null ? null : DeviceInfo.versionCode;
    }

    public static String getDeviceId() {
        return instance == null ? null : DeviceInfo.deviceId;
    }

    /**
     * Returns the same value as getDeviceId.
     */
    public static String getUuid() {
        return instance == null ? null : DeviceInfo.deviceId;
    }

    public static String getSha1Sign() {
        return instance == null ? null : DeviceInfo.signatureHash;
    }

    /**
     * getFreeSpace, getTotalSpace and getSystemVersion do not check init and always answer.
     */
    public static long getFreeSpace() {
        return DeviceInfo.availableDataBytes();
    }

    public static long getTotalSpace() {
        return DeviceInfo.totalDataBytes();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns null before init, "" when no user has been saved in UserDataStore, and otherwise the
     * saved user's id.
     */
    public static String getUid() {
        if (instance == null) {
            return null;
        }
        UserData user = UserDataStore.originUserData;
        return user == null ? "" : user.getId();
    }

    /**
     * Returns the open user id from UserDataStore, or null before init.
     */
    public static String getUnionUid() {
        return instance == null ? null : UserDataStore.getOpenUserId();
    }

    /**
     * Returns "" both before init and when no push token is cached, never null.
     */
    public static String getShareData() {
        String result = "";
        if (instance != null) {
            if (SeldaLiaManager.pushToken != null) {
                result = SeldaLiaManager.pushToken;
            }
        }
        Util.log("getShareData: " + result);
        return result;
    }

    /**
     * Shows the mail_empty toast for an empty address; otherwise builds a mailto intent and starts
     * it only if some activity can handle it.
     */
    public static void sendMailTo(String email, String subject) {
        LogHelper.log("sendMailTo ", email);
        if (instance != null) {
            Activity activity = instance.activity;
            if (TextUtils.isEmpty(email)) {
                Util.toast(activity, activity.getString(R.string.mail_empty));
            } else {
                // A missing subject defaults to the package name followed by " Feedback!".
                if (TextUtils.isEmpty(subject)) subject = DeviceInfo.packageName + " Feedback!";
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + email));
                intent.putExtra(Intent.EXTRA_EMAIL, email);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                // resolveActivity returns null when no installed app handles the mailto intent,
                // and the mail_error toast is shown instead.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                } else {
                    Util.toast(activity, activity.getString(R.string.mail_error));
                }
            }
        }
    }

    /**
     * Opens the store page for the given app id through the same openStorePage used by appRating.
     */
    public static void openMarket(String appId) {
        LogHelper.log("openMarket ", appId);
        if (instance != null) {
            instance.openStorePage(appId);
        }
    }

    /**
     * Empty or null URLs are ignored; any other string is parsed and opened with an ACTION_VIEW
     * intent.
     */
    public static void openUrl(String url) {
        LogHelper.log("openUrl ", url);
        if (instance != null && !TextUtils.isEmpty(url)) {
            instance.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public static void openAdInspector() {
        Util.log("openAdInspector");
        if (instance != null) {
            AdManager.showAdInspector(instance.activity);
        }
    }

    /**
     * Thinking Analytics
     */
    public static void teEvent(String eventName, String value, String params, String extras) {
        LogHelper.log("teSuperProperties ", params);
        if (instance != null && instance.analyticsManager != null) {
            Util.log("ThinkingAnalyticsSDK not init.");
        }
    }

    public static void teUser(String appId, String text) {
        Util.log("teUser " + appId + " " + text);
        if (instance != null && instance.analyticsManager != null) {
            Util.log("ThinkingAnalyticsSDK not init.");
        }
    }

    public static void teGlobal(String appId) {
        LogHelper.log("teGlobal ", appId);
        if (instance != null && instance.analyticsManager != null) {
            Util.log("ThinkingAnalyticsSDK not init.");
        }
    }

    /**
     * Keeps the listener on the manager as purchaseListener; each call replaces the previously
     * stored listener, so only the most recent one is kept.
     */
    public static void onPaymentFinish(CommonJsonCompleteListener listener) {
        Util.log("onPaymentFinish");
        if (instance != null) {
            instance.purchaseListener = listener;
        }
    }
}
