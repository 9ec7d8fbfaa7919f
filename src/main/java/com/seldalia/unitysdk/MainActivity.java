/*
 * Bridges a Unity player activity to NativeManager. It forwards the activity lifecycle and exposes
 * public methods that Unity calls by name. Synchronous getters return NativeManager values
 * directly. Asynchronous requests pass a callback, and the result comes back to Unity through
 * sendUnityMessage as a JSON string with code, payload, unionId and data. The shared state is
 * unityObjectName, which names the receiving Unity object; until setUnityObjectName is called,
 * callbacks are dropped unless the method string itself names an object. onCreate must run
 * NativeManager.init before any other bridge call reaches NativeManager.
 */
package com.seldalia.unitysdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.seldalia.nativesdk.NativeManager;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.model.UserData;
import com.seldalia.nativesdk.utils.Util;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Default Unity GameObject that receives callback messages; null until setUnityObjectName
     * runs, and sendUnityMessage skips sending while it is empty and the method string names no
     * object.
     */
    public String unityObjectName;

    /**
     * Runs the Unity activity setup first, then hands this activity to NativeManager.init, so
     * NativeManager is ready before Unity can call any bridge method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set unconditionally, so every Util.log call in this class prints, including the request
        // traces that include payloads, tokens and product ids.
        Util.ENABLE_LOG = true;
        NativeManager.init(this);
        Util.log("Unity MainActivity init");
    }

    /**
     * Each lifecycle override calls super first and then the matching NativeManager hook; these
     * overrides are final, so a subclass cannot stop the forwarding.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        NativeManager.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        NativeManager.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        NativeManager.onResume();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NativeManager.onNewIntent(intent);
    }

    /**
     * Every activity result is passed on to NativeManager unfiltered, whatever its requestCode or
     * resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NativeManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Logs an event with both label and value set to null.
     */
    public void logEvent(String action) {
        NativeManager.logEvent(action, null, null);
    }

    /**
     * The single value goes to NativeManager's third argument, and the label stays null.
     */
    public void logEvent(String action, String value) {
        NativeManager.logEvent(action, null, value);
    }

    public void logEvent(String action, String label, String value) {
        NativeManager.logEvent(action, label, value);
    }

    /**
     * Reports a rejected request straight back to Unity without calling NativeManager: code
     * PPAdError.NO_CB_NAME, empty unionId and empty data, with the caller's method and payload
     * echoed.
     */
    public final void sendFailureCallback(String method, String payload) {
        sendUnityMessage(method, payload, PPAdError.NO_CB_NAME, "", "");
    }

    /**
     * Most async methods follow this pattern: `method` says where the reply goes, `payload` is
     * echoed back unchanged so Unity can match it, and a unionId is drawn before the request and
     * captured by the callback so the reply carries the id of this request.
     */
    public void facebookLogin(String method, String payload) {
        Util.log("facebookLogin: " + method + " " + payload);
        String unionId = Util.randomName("login_");
        // UserData from the callback is always turned into a JSONObject, and a null user becomes
        // the empty user, so Unity always receives an object under data.
        NativeManager.facebookLogin((code, data) -> {
            sendUnityMessage(method, payload, code, unionId, userDataToJson(data));
        });
    }

    public void guestLogin(String method, String payload) {
        Util.log("guestLogin: " + method + " " + payload);
        String unionId = Util.randomName("login_");
        NativeManager.guestLogin((code, data) -> {
            sendUnityMessage(method, payload, code, unionId, userDataToJson(data));
        });
    }

    public void userLogin(String method, String payload) {
        Util.log("userLogin: " + method + " " + payload);
        String unionId = Util.randomName("login_");
        NativeManager.userLogin((code, data) -> {
            sendUnityMessage(method, payload, code, unionId, userDataToJson(data));
        });
    }

    public void googlePlayLogin(String method, String payload) {
        Util.log("googlePlayLogin: " + method + " " + payload);
        String unionId = Util.randomName("login_");
        NativeManager.startLogin((code, data) -> {
            sendUnityMessage(method, payload, code, unionId, userDataToJson(data));
        });
    }

    /**
     * This callback takes no arguments, so the reply always has code 0 and an empty data string.
     */
    public void facebookLogout(String method, String payload) {
        Util.log("facebookLogout: " + method + " " + payload);
        String unionId = Util.randomName("login_");
        NativeManager.facebookLogout(() -> {
            sendUnityMessage(method, payload, 0, unionId, "");
        });
    }

    public void logout(String method, String payload) {
        Util.log("logout: " + method + " " + payload);
        String unionId = Util.randomName("login_");
        NativeManager.logout((code, data) -> {
            sendUnityMessage(method, payload, code, unionId, userDataToJson(data));
        });
    }

    /**
     * Unlike the login calls, the callback data goes to Unity as it is rather than through
     * userDataToJson.
     */
    public void userDelete(String method, String payload, String uid) {
        Util.log("userDelete: " + method + " " + payload + " " + uid);
        String unionId = Util.randomName("login_");
        NativeManager.userDelete(uid, (code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    /**
     * Uses the "simple_" prefix for its unionId, unlike the "login_" and "pay_" requests.
     */
    public void remoteConfig(String method, String payload) {
        Util.log("remoteConfig " + method + " " + payload);
        String unionId = Util.randomName("simple_");
        NativeManager.remoteConfig((code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    /**
     * The purchase-related calls share the "pay_" unionId prefix; each call draws a new id.
     */
    public void onReady(String method, String payload) {
        Util.log("onReady " + method + " " + payload);
        String unionId = Util.randomName("pay_");
        NativeManager.onReady((code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    public void getPurchasesAsync(String method, String payload) {
        Util.log("getPurchasesAsync " + method + " " + payload);
        String unionId = Util.randomName("pay_");
        NativeManager.getPurchasesAsync((code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    /**
     * The product id goes to NativeManager as given, with no emptiness check here.
     */
    public void purchaseAsync(String method, String payload, String productId) {
        Util.log("purchaseAsync " + method + " " + payload + " " + productId);
        String unionId = Util.randomName("pay_");
        NativeManager.purchaseAsync(productId, (code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    /**
     * Same as the three-argument purchaseAsync, but it also passes subOfferId to NativeManager.
     */
    public void purchaseAsync(String method, String payload, String productId, String subOfferId) {
        Util.log("purchaseAsync " + method + " " + payload + " " + productId + " " + subOfferId);
        String unionId = Util.randomName("pay_");
        NativeManager.purchaseAsync(productId, subOfferId, (code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    public void consumePurchaseAsync(String method, String payload, String token) {
        Util.log("consumePurchaseAsync " + method + " " + payload + " " + token);
        String unionId = Util.randomName("pay_");
        NativeManager.consumePurchaseAsync(token, (code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    /**
     * productIds is a single string passed as is; this class does not split it.
     */
    public void getCatalogAsync(String method, String payload, String productIds) {
        Util.log("getCatalogAsync " + method + " " + payload + " " + productIds);
        String unionId = Util.randomName("pay_");
        NativeManager.getCatalogAsync(productIds, (code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    /**
     * Loads a banner ad; there is no empty adId check here, unlike the show, hide and close calls.
     */
    public void getBannerAd(String method, String payload, String adId) {
        Util.log("getBannerAd " + method + " " + payload + " " + adId);
        Util.randomName("ad_");
        // The unionId in the reply is the callback's second argument from NativeManager, not one
        // drawn in this method.
        NativeManager.getBannerAsync(adId, (code, unionId) -> {
            sendUnityMessage(method, payload, code, unionId, "");
        });
    }

    /**
     * Shows a loaded banner at the given position, which is passed through unchanged.
     */
    public void showBannerAd(String method, String payload, String adId, String position) {
        Util.log("showBannerAd " + method + " " + payload + " " + adId + " " + position);
        // TextUtils.isEmpty is true for both null and "", so either answers Unity at once through
        // sendFailureCallback and NativeManager is never called.
        if (TextUtils.isEmpty(adId)) {
            sendFailureCallback(method, payload);
            return;
        }
        NativeManager.showBannerAsync(adId, position, (code, unionId) -> {
            sendUnityMessage(method, payload, code, unionId, "");
        });
    }

    public void hideBannerAd(String method, String payload, String adId) {
        Util.log("hideBannerAd " + method + " " + payload + " " + adId);
        if (TextUtils.isEmpty(adId)) {
            sendFailureCallback(method, payload);
            return;
        }
        NativeManager.hideBannerAsync(adId, (code, unionId) -> {
            sendUnityMessage(method, payload, code, unionId, "");
        });
    }

    public void closeBannerAd(String method, String payload, String adId) {
        Util.log("closeBannerAd " + method + " " + payload + " " + adId);
        if (TextUtils.isEmpty(adId)) {
            sendFailureCallback(method, payload);
            return;
        }
        NativeManager.closeBannerAsync(adId, (code, unionId) -> {
            sendUnityMessage(method, payload, code, unionId, "");
        });
    }

    /**
     * Overload that also passes a size string to NativeManager; otherwise the same as the
     * three-argument getBannerAd.
     */
    public void getBannerAd(String method, String payload, String adId, String size) {
        Util.log("getBannerAd " + method + " " + payload + " " + adId + " " + size);
        Util.randomName("ad_");
        NativeManager.getBannerAsync(adId, size, (code, unionId) -> {
            sendUnityMessage(method, payload, code, unionId, "");
        });
    }

    public void getInterstitialAd(String method, String payload, String adId) {
        Util.log("getInterstitialAd " + method + " " + payload + " " + adId);
        Util.randomName("ad_");
        NativeManager.getInterstitialAdAsync(adId, (code, unionId) -> {
            sendUnityMessage(method, payload, code, unionId, "");
        });
    }

    /**
     * Like showBannerAd, an empty adId gets the failure reply before any NativeManager call.
     */
    public void showInterstitialAd(String method, String payload, String adId) {
        Util.log("showInterstitialAd " + method + " " + payload + " " + adId);
        if (TextUtils.isEmpty(adId)) {
            sendFailureCallback(method, payload);
            return;
        }
        NativeManager.showInterstitialAdAsync(adId, (code, unionId) -> {
            sendUnityMessage(method, payload, code, unionId, "");
        });
    }

    public void getRewardedAd(String method, String payload, String adId) {
        Util.log("getRewardedAd " + method + " " + payload + " " + adId);
        Util.randomName("ad_");
        NativeManager.getRewardedVideoAsync(adId, (code, unionId) -> {
            sendUnityMessage(method, payload, code, unionId, "");
        });
    }

    public void showRewardedAd(String method, String payload, String adId) {
        Util.log("showRewardedAd " + method + " " + payload + " " + adId);
        if (TextUtils.isEmpty(adId)) {
            sendFailureCallback(method, payload);
            return;
        }
        NativeManager.showRewardedVideoAsync(adId, (code, unionId) -> {
            sendUnityMessage(method, payload, code, unionId, "");
        });
    }

    public void setUserProperty(String key, String value) {
        NativeManager.setUserProperty(key, value);
    }

    /**
     * Returns the raw int; getRwAd below returns the same value as a string for callers that read
     * strings.
     */
    public int getRwAdInt() {
        return NativeManager.getRwAd();
    }

    /**
     * String concatenation turns the int into its decimal text, for example 5 becomes "5".
     */
    public String getRwAd() {
        return "" + NativeManager.getRwAd();
    }

    /**
     * The reply always has code 0 and an empty unionId; the count goes under data as
     * {"num":"<count>"} through numToJson.
     */
    public void getRwAdAsync(String method, String payload) {
        NativeManager.getRwAdAsync((num) -> {
            sendUnityMessage(method, payload, 0, "", numToJson(num));
        });
    }

    public int getItAdInt() {
        return NativeManager.getItAd();
    }

    public String getItAd() {
        return "" + NativeManager.getItAd();
    }

    public void getItAdAsync(String method, String payload) {
        NativeManager.getItAdAsync((num) -> {
            sendUnityMessage(method, payload, 0, "", numToJson(num));
        });
    }

    public int getBnAdInt() {
        return NativeManager.getBnAd();
    }

    public String getBnAd() {
        return "" + NativeManager.getBnAd();
    }

    public void getBnAdAsync(String method, String payload) {
        NativeManager.getBnAdAsync((num) -> {
            sendUnityMessage(method, payload, 0, "", numToJson(num));
        });
    }

    public void onPaymentFinish(String method, String payload) {
        Util.log("onPaymentFinish " + method + " " + payload);
        String unionId = Util.randomName("pay_");
        NativeManager.onPaymentFinish((code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    public void loadTestSuite(String adUnit) {
        NativeManager.loadAdTestSuite(adUnit);
    }

    /**
     * The count stays a string here and is passed through unparsed.
     */
    public void setAdNumMax(String count) {
        NativeManager.setAdNumMax(count);
    }

    /**
     * Whatever data the callback returns is dropped; Unity gets only the code, with data "".
     */
    public void checkVersion(String method, String payload) {
        Util.log("checkVersion: " + method + " " + payload);
        String unionId = Util.randomName("login_");
        NativeManager.checkVersion((code, data) -> {
            sendUnityMessage(method, payload, code, unionId, "");
        });
    }

    /**
     * Unity passes promoCode before uid, but NativeManager.redeem takes uid first, so the
     * arguments are reordered on this line.
     */
    public void redeem(String method, String payload, String promoCode, String uid) {
        String unionId = Util.randomName("simple_");
        NativeManager.redeem(uid, promoCode, (code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    public void redeemUI(String method, String payload, String uid) {
        String unionId = Util.randomName("simple_");
        NativeManager.redeemUI(uid, (code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    /**
     * Only "redeemUI" (any letter case) does anything: it opens the redeem UI with a random
     * 32-character uid and only logs the result, so Unity gets no message. A null method throws
     * NullPointerException.
     */
    public void test(String method) {
        if (method.equalsIgnoreCase("redeemUI")) {
            NativeManager.redeemUI(Util.randString(32), (code, data) -> {
                Util.log("code: " + code + " data: " + data);
            });
        }
    }

    public void toast(String message) {
        NativeManager.toast(message);
    }

    public int getScreenHeight() {
        return NativeManager.getScreenHeight();
    }

    public int getScreenWidth() {
        return NativeManager.getScreenWidth();
    }

    public void share(String title, String text, String linkContent) {
        NativeManager.share(title, text, linkContent);
    }

    public void setLang(String lang) {
        NativeManager.setLang(lang);
    }

    public void setLangAsync(String method, String payload, String lang) {
        String unionId = Util.randomName("simple_");
        NativeManager.setLangAsync(lang, (code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    public long getFreeSpace() {
        return NativeManager.getFreeSpace();
    }

    public long getTotalSpace() {
        return NativeManager.getTotalSpace();
    }

    public String getSystemVersion() {
        return NativeManager.getSystemVersion();
    }

    public void addLocalNotification(String method, String payload, String timerId, String title, String body, String interval) {
        Util.log("addLocalNotification " + method + " " + payload);
        String unionId = Util.randomName("simple_");
        NativeManager.addLocalNotification(timerId, title, body, interval, (code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    public void clearLocalNotification(String method, String payload) {
        Util.log("clearLocalNotification " + method + " " + payload);
        String unionId = Util.randomName("simple_");
        NativeManager.clearLocalNotification((code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    public void removeLocalNotification(String method, String payload, String timerId) {
        Util.log("removeLocalNotification " + method + " " + payload);
        String unionId = Util.randomName("simple_");
        NativeManager.removeLocalNotification(timerId, (code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    public float getScreenDensity() {
        return NativeManager.getScreenDensity();
    }

    public int getStatusBarHeight() {
        return NativeManager.getStatusBarHeight();
    }

    public String getSha1Sign() {
        return NativeManager.getSha1Sign();
    }

    public String getUnionUid() {
        return NativeManager.getUnionUid();
    }

    public String getLanguageCode() {
        return NativeManager.getLanguageCode();
    }

    public String getUuid() {
        return NativeManager.getUuid();
    }

    public String getDeviceId_2() {
        return NativeManager.getDeviceId();
    }

    public String getLocale() {
        return NativeManager.getLocale();
    }

    public String getCountryCode() {
        return NativeManager.getCountryCode();
    }

    public String getVersionCode() {
        return NativeManager.getVersionCode();
    }

    public String getVersion() {
        return NativeManager.getVersion();
    }

    public void vibrate(String duration) {
        NativeManager.vibrate(duration);
    }

    /**
     * A null activity falls back to this activity, so Unity can call it without a reference.
     */
    public void keepScreenOn(Activity activity) {
        NativeManager.keepScreenOn(activity == null ? this : activity);
    }

    public void exit() {
        NativeManager.exit();
    }

    public String getUid() {
        return NativeManager.getUid();
    }

    public void feedback() {
        NativeManager.feedback();
    }

    public void feedback(String email) {
        NativeManager.feedback(email);
    }

    public void giveMarking() {
        NativeManager.giveMarking();
    }

    public void giveMarking(String email) {
        NativeManager.giveMarking(email);
    }

    public void shareApp(String text, String imageUrl, String link, String channel) {
        NativeManager.shareApp(text, imageUrl, link, channel);
    }

    public void openUrl(String url) {
        NativeManager.openUrl(url);
    }

    public void sendMailTo(String mail, String subject) {
        NativeManager.sendMailTo(mail, subject);
    }

    public void openMarket(String appId) {
        NativeManager.openMarket(appId);
    }

    public void appRating() {
        NativeManager.appRating();
    }

    public void policy() {
        NativeManager.policy();
    }

    public void crossingVideo() {
        NativeManager.crossingVideo();
    }

    public void clipboardText(String text) {
        NativeManager.clipboardText(text);
    }

    public void initItAd(String adId) {
        NativeManager.initItAd(adId);
    }

    public void initBnAd(String adId) {
        NativeManager.initBnAd(adId);
    }

    public void initRwAd(String adId) {
        NativeManager.initRwAd(adId);
    }

    public void support(String email) {
        NativeManager.support(email);
    }

    public void support() {
        NativeManager.support();
    }

    public void supportPage() {
        NativeManager.supportPage();
    }

    public void supportPageNew(String game, String userIdAndLevel) {
        NativeManager.supportPageNew(game, userIdAndLevel);
    }

    /**
     * Always calls NativeManager.backend with true; this bridge offers no way to pass false.
     */
    public void backend() {
        NativeManager.backend(true);
    }

    /**
     * The callback's isSuc flag is not used; the code comes from result.getCode(), the data is
     * result.toJSONObject(), and unionId is left empty.
     */
    public void showItAdAsync(String method, String payload) {
        NativeManager.showItAdAsync((isSuc, result) -> {
            sendUnityMessage(method, payload, result.getCode(), "", result.toJSONObject());
        });
    }

    public void showRwAdAsync(String method, String payload) {
        NativeManager.showRwAdAsync((isSuc, result) -> {
            sendUnityMessage(method, payload, result.getCode(), "", result.toJSONObject());
        });
    }

    public void getShareDataAsync(String method, String payload) {
        String unionId = Util.randomName("simple_");
        NativeManager.getShareDataAsync((code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    public String getShareData() {
        return NativeManager.getShareData();
    }

    /**
     * Unlike checkVersion, this passes the callback data on to Unity.
     */
    public void checkVersionAsync(String method, String payload) {
        Util.log("checkVersionAsync: " + method + " " + payload);
        String unionId = Util.randomName("login_");
        NativeManager.checkVersionAsync((code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    public void checkVersionUIAsync(String method, String payload) {
        Util.log("checkVersionUIAsync: " + method + " " + payload);
        String unionId = Util.randomName("login_");
        NativeManager.checkVersionUIAsync((code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    /**
     * Same reply shape as showItAdAsync: the code and JSON come from the result object, and isSuc
     * is ignored.
     */
    public void hideBnAdAsync(String method, String payload) {
        NativeManager.hideBnAdAsync((isSuc, result) -> {
            sendUnityMessage(method, payload, result.getCode(), "", result.toJSONObject());
        });
    }

    public void showBnAdAsync(String method, String payload, String position) {
        NativeManager.showBnAdAsync(position, (isSuc, result) -> {
            sendUnityMessage(method, payload, result.getCode(), "", result.toJSONObject());
        });
    }

    public void closeBnAdAsync(String method, String payload) {
        NativeManager.closeBnAdAsync((isSuc, result) -> {
            sendUnityMessage(method, payload, result.getCode(), "", result.toJSONObject());
        });
    }

    public void getFacebookFriends(String method, String payload) {
        Util.log("getFacebookFriends: " + method + " " + payload);
        String unionId = Util.randomName("login_");
        NativeManager.getFacebookFriends((code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    /**
     * The url and title go to NativeManager unchecked; the callback reply carries a "simple_"
     * unionId.
     */
    public void openWeb(String method, String payload, String url, String title) {
        String unionId = Util.randomName("simple_");
        NativeManager.openWeb(url, title, (code, data) -> {
            sendUnityMessage(method, payload, code, unionId, data);
        });
    }

    public void teEvent(String category, String action, String label, String value) {
        NativeManager.teEvent(category, action, label, value);
    }

    public void teUser(String key, String value) {
        NativeManager.teUser(key, value);
    }

    public void teGlobal(String value) {
        NativeManager.teGlobal(value);
    }

    /**
     * Reassigning the local parameter affects only this call; a null user becomes
     * UserData.emptyUser(), so the result is never built from null.
     */
    public final JSONObject userDataToJson(UserData data) {
        if (data == null) data = UserData.emptyUser();
        return data.jsonObject();
    }

    /**
     * Stores the number as a string, for example 3 becomes {"num":"3"}; if put fails, the trace is
     * printed and the object comes back without "num".
     */
    public final JSONObject numToJson(int num) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("num", num + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Like the banner calls, the unionId comes from NativeManager's callback and data is always
     * "".
     */
    public void showOpenAd(String method, String payload) {
        Util.log("showOpenAd " + method + " " + payload);
        NativeManager.showOpenAd((code, unionId) -> {
            sendUnityMessage(method, payload, code, unionId, "");
        });
    }

    /**
     * Sets the default receiver for every later sendUnityMessage; it can be called again to switch
     * objects, and an empty name stops default delivery.
     */
    public void setUnityObjectName(String name) {
        Util.log("setUnityObjectName: " + name);
        unityObjectName = name;
    }

    /**
     * Joins the channels NativeManager reports with commas, for example ["a","b"] becomes "a,b";
     * an empty result gives "".
     */
    public String shareAppCheck(String channel) {
        return TextUtils.join(",", NativeManager.shareAppCheck(channel));
    }

    /**
     * Wraps a reply as {"code":…,"payload":…,"unionId":…,"data":…} and sends it to a Unity
     * GameObject method. For example, code 0, payload "p1", unionId "pay_x" and data "" give
     * {"code":0,"payload":"p1","unionId":"pay_x","data":""}.
     */
    public final <T> void sendUnityMessage(String method, String payload, int code, String unionId, T data) {
        // Other data types are only reported through Util.error; they are still placed under data
        // below, so the message is still sent.
        if (data != null &&
                !(data instanceof String) &&
                !(data instanceof JSONObject) &&
                !(data instanceof JSONArray)) {
            Util.error("unity callback uncaught type: " + Util.getType(data));
        }
        // In Android's JSONObject, putting a null value removes the key, so a null payload or
        // unionId leaves that field out of the JSON.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("payload", payload);
            jsonObject.put("unionId", unionId);
            // Null data becomes an empty string so the data key is always present.
            jsonObject.put("data", data == null ? "" : data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String stringData = jsonObject.toString();

        Util.log("UnitySendMessage: " + method + " data: " + stringData);

        // A null or empty method means there is no target to call, so the reply is only logged and
        // dropped.
        if (TextUtils.isEmpty(method)
                || TextUtils.isEmpty(stringData)) {
            return;
        }

        // "object<split>method" overrides the default Unity receiver object
        String unity3dObj = unityObjectName;
        // The separator comes from a string resource and is used as a regular expression by split
        // below, so characters special in regular expressions change how it matches.
        String separator = getString(R.string.string_split_char);
        if (method.contains(separator)) {
            // String.split reads the separator as a regular expression and drops trailing empty
            // parts. So "Obj<split>" gives one part and is sent to the default object unchanged, and
            // "a<split>b<split>c" gives three parts and is also left unchanged.
            String[] items = method.split(separator);
            // Only exactly two parts change the target, for example "Obj<split>onDone" sends to
            // object "Obj", method "onDone"; any other part count keeps the full method string and
            // the default object.
            if (items.length == 2) {
                unity3dObj = items[0];
                method = items[1];
            }
        }

        // With no default object set and no override in the method string, the message is silently
        // not sent.
        if (!TextUtils.isEmpty(unity3dObj)) {
            UnityPlayer.UnitySendMessage(unity3dObj, method, stringData);
        }
    }

}
