/*
 * Reports purchase data to the backend: it reads the stored order count, syncs a completed
 * purchase and reports a consumed purchase token. Each request builds a parameter map, signs it
 * and sends it, and each response comes back in a callback. The sync and consume calls pass their
 * outcome to onSyncOrderResult or onConsumeOrderResult. These handlers decide whether the attempt
 * failed, save the first failure to CloudDb, and post the next attempt on the main handler after a
 * delay taken from retryDelaysMs. retryCount is the only retry state, and it is passed from one
 * attempt to the next; nothing is stored between calls.
 */
package app.platform;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.seldalia.nativesdk.lib.DeviceInfo;
import com.seldalia.nativesdk.lib.HttpUtil;
import com.seldalia.nativesdk.lib.UserDataStore;
import com.seldalia.nativesdk.utils.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ads.PayManager;

import org.json.JSONException;
import org.json.JSONObject;

import remote.ApiConstants;
import remote.CloudDb;

import app.util.AppContextHolder;
import app.util.RequestSigner;
import logging.LogHelper;

/**
 * Backend order bookkeeping: order count, order sync and order consume; the
 * sync and consume calls retry on failure.
 */
public final class OrderManager {

    // Retry delays (ms) for the sync/consume calls, indexed by attempt number.
    public static final int[] retryDelaysMs = new int[]{5000, 20000, 60000, 2 * 60000};

    /**
     * Signed GET with no options and no retry. Only a response with errorCode 0 and a "data"
     * object counts as success. A non-empty count is saved only while an Activity is available,
     * but it is logged even when empty. Every other outcome, including a failed transport, falls
     * through to the failure log.
     */
    public static void queryOrderCount() {
        Map<String, String> params = new HashMap<String, String>() {{
            put("platform", "Android");
            put("package_name", DeviceInfo.packageName);
            put("device_id", DeviceInfo.deviceId);
        }};

        RequestSigner.sign(params, "T3Blc2Uvc0xQT2E1UTNVdnArcVFCeGlncCtVaWFjeFg=");
        HttpUtil.get(ApiConstants.getEndpointUrl("ORDER_COUNT"), params,
                null, new HttpUtil.JsonCallback() {
                    @Override
                    public void onResult(boolean ok, JSONObject obj) {
                        if (ok) {
                            int code = obj.optInt("errorCode", -1);
                            if (code == 0) {
                                JSONObject dataObj = obj.optJSONObject("data");
                                if (dataObj != null) {
                                    String count = dataObj.optString("count");
                                    final Activity activity = AppContextHolder.getActivity();
                                    if (activity != null && !TextUtils.isEmpty(count)) {
                                        UserDataStore.savePurchaseCountData(activity, count);
                                    }
                                    LogHelper.log("Order Count: ", count);
                                    return;
                                }
                            }
                        }

                        Util.log("Order Count fail: " + obj);
                    }
                });
    }

    /**
     * Each attempt builds a fresh OrderConsumeParams, so consume_time and the signature are recomputed
     * while the token stays the same.
     */
    public static void consumeOrder(final int retryCount, final String purchaseToken) {
        final Map<String, String> params = new OrderConsumeParams(purchaseToken);
        RequestSigner.sign(params, "T3Blc2Uvc0xQT2E1UTNVdnArcVFCeGlncCtVaWFjeFg=");
        // The signed body is kept so that the result handler can attach errorData to it and save
        // it on the first failed attempt.
        final JSONObject bodyObj = new JSONObject(params);
        HttpUtil.postJson(ApiConstants.getEndpointUrl("ORDER_CONSUME"), bodyObj,
                new HttpUtil.JsonCallback() {
                    @Override
                    public void onResult(boolean ok, JSONObject obj) {
                        onConsumeOrderResult(retryCount, bodyObj, purchaseToken, ok, obj);
                    }
                });

    }

    /**
     * Result of {@link #syncOrder}: classify the response into an
     * error body, store it with the request body on the first attempt, and
     * schedule the next retry while attempts remain.
     */
    public static void onSyncOrderResult(int retryCount, JSONObject bodyObj, Purchase purchase,
                                         ProductDetails productDetails, boolean ok,
                                         JSONObject obj) {
        // error starts as the raw response, so a failed transport (ok false) is saved with the
        // response exactly as it came back.
        JSONObject error = obj;
        if (ok) {
            int code = obj.optInt("errorCode", -1);
            if (code == 0) {
                JSONObject dataObj = obj.optJSONObject("data");
                if (dataObj != null) {
                    String id = dataObj.optString("id");

                    LogHelper.log("Sync Order OK: ", id);
                    return;
                } else {
                    // errorCode 0 without a "data" object still counts as a failure and is
                    // retried, but no errorData is attached to the saved body.
                    error = null;
                }
            } else {
                // errorMessage may be an object, a string or something else. For an object, the
                // value of the first key the iterator returns is used; for example
                // {"email":"invalid"} gives "invalid". An object with no keys keeps the whole
                // response text.
                Object msg = obj.opt("errorMessage");
                String errMsg = "";
                if (msg instanceof JSONObject) {
                    errMsg = obj.toString();
                    JSONObject msgJson = (JSONObject) msg;
                    if (msgJson != null) {
                        for (Iterator<String> it = msgJson.keys(); it.hasNext(); ) {
                            String key = it.next();
                            errMsg = msgJson.optString(key);
                            break;
                        }
                    }
                } else if (msg instanceof String) {
                    errMsg = (String) msg;
                } else {
                    errMsg = obj.toString();
                }
                JSONObject e = new JSONObject();
                // errPos is added only when codeLine returns a non-empty string; errMsg is always
                // set.
                String codeLine = Util.codeLine(1);
                try {
                    if (!TextUtils.isEmpty(codeLine)) {
                        e.put("errPos", codeLine);
                    }
                    e.put("errMsg", Util.safeString(errMsg));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                error = e;

                Util.log(e.toString());
            }
        }

        // Attempts 0 to 3 each schedule another attempt, after 5 s, 20 s, 60 s and 120 s. When
        // attempt 4 fails, retryCount equals the array length (4), so no further attempt is made,
        // giving five attempts at most.
        if (retryCount < retryDelaysMs.length) {
            // Only the first failure is saved, with the order id as its key, so retries do not
            // write the same record again. The errorData put happens after the request was sent,
            // so it changes only the saved copy.
            if (retryCount == 0) {
                if (error != null) {
                    try {
                        bodyObj.put("errorData", error);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                CloudDb.syncOrder(purchase.getOrderId(), bodyObj.toString());
            }
            Util.getMainHandler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The retry calls syncOrder again, so price, parameters and signature
                            // are all rebuilt; only retryCount changes.
                            syncOrder(productDetails, purchase, retryCount + 1);
                        }
                    }, retryDelaysMs[retryCount]);
        }

        // This log runs for every failed outcome, whether or not a retry was scheduled.
        Util.log("orderSync fail: " + obj);
    }

    /**
     * Result of {@link #consumeOrder}: classify the response into an
     * error body, store it with the request body on the first attempt, and
     * schedule the next retry while attempts remain.
     */
    public static void onConsumeOrderResult(int retryCount, JSONObject bodyObj, String purchaseToken,
                                            boolean ok, JSONObject obj) {
        // Uses the same classification as onSyncOrderResult: raw response when ok is false, no
        // errorData when code is 0 but "data" is missing, and a built errPos/errMsg object for a
        // non-zero errorCode.
        JSONObject error = obj;
        if (ok) {
            int code = obj.optInt("errorCode", -1);
            if (code == 0) {
                JSONObject dataObj = obj.optJSONObject("data");
                if (dataObj != null) {
                    String id = dataObj.optString("id");

                    LogHelper.log("Consume Order OK: ", id);
                    return;
                } else {
                    error = null;
                }
            } else {
                Object msg = obj.opt("errorMessage");
                String errMsg = "";
                if (msg instanceof JSONObject) {
                    errMsg = obj.toString();
                    JSONObject msgJson = (JSONObject) msg;
                    if (msgJson != null) {
                        for (Iterator<String> it = msgJson.keys(); it.hasNext(); ) {
                            String key = it.next();
                            errMsg = msgJson.optString(key);
                            break;
                        }
                    }
                } else if (msg instanceof String) {
                    errMsg = (String) msg;
                } else {
                    errMsg = obj.toString();
                }
                JSONObject e = new JSONObject();
                String codeLine = Util.codeLine(1);
                try {
                    if (!TextUtils.isEmpty(codeLine)) {
                        e.put("errPos", codeLine);
                    }
                    e.put("errMsg", Util.safeString(errMsg));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                error = e;

                Util.log(e.toString());
            }
        }

        // Follows the same schedule as the sync path: at most five attempts. Only attempt 0 saves
        // its body to CloudDb, with the purchase token as the key, not the order id.
        if (retryCount < retryDelaysMs.length) {
            if (retryCount == 0) {
                if (error != null) {
                    try {
                        bodyObj.put("errorData", error);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                CloudDb.writeOrderConsume(purchaseToken, bodyObj.toString());
            }
            Util.getMainHandler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Each retry goes through consumeOrder, which builds fresh
                            // OrderConsumeParams around the same token.
                            consumeOrder(retryCount + 1, purchaseToken);
                        }
                    }, retryDelaysMs[retryCount]);
        }

        Util.log("orderConsume fail: " + obj);
    }

    /**
     * Builds the sync body from the product details and the purchase, signs it, and sends it to
     * ORDER_SYNC. retryCount tells the result handler which delay and save rules apply.
     * productDetails is dereferenced for product_id with no check, so it must be non-null.
     */
    public static void syncOrder(final ProductDetails productDetails, final Purchase purchase,
                                 final int retryCount) {
        double price = 0;
        // Price comes only from one-time (INAPP) offers. Any other product type, or a missing
        // offer, leaves the price at 0, which is sent as "0.0".
        if (productDetails != null && productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
            ProductDetails.OneTimePurchaseOfferDetails otpOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
            if (null != otpOfferDetails) {
                price = otpOfferDetails.getPriceAmountMicros();
            }
        }
        // The amount is in micros. For example, 1990000 micros divided by 1000000 gives 1.99, sent
        // as "1.99".
        price /= 1000000;
        final String realPrice = price + "";

        String currencyCode = "";
        // The currency follows the same INAPP-only rule as the price, so it stays "" when no price
        // was read.
        if (productDetails != null && productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
            ProductDetails.OneTimePurchaseOfferDetails otpOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
            if (null != otpOfferDetails) {
                currencyCode = otpOfferDetails.getPriceCurrencyCode();
            }
        }

        final String signedRequest = PayManager.buildSignedRequest(purchase.getSignature(), purchase.getOriginalJson());
        // Purchase time is in milliseconds and is sent as whole seconds; for example, 12345678 ms
        // becomes "12345".
        final String purchase_time = "" + purchase.getPurchaseTime() / 1000;
        final String currencyCodeFinal = currencyCode;
        Map<String, String> params = new HashMap<String, String>() {{
            put("platform", "Android");
            put("package_name", DeviceInfo.packageName);
            put("device_id", DeviceInfo.deviceId);
            put("user_id", UserDataStore.getOpenUserId());
            put("app_version_name", DeviceInfo.appVersionName);
            put("app_version_code", DeviceInfo.versionCode);
            put("system_version", DeviceInfo.getOsRelease());
            put("country_code", DeviceInfo.country.toLowerCase());
            put("product_id", productDetails.getProductId());
            put("price", realPrice);
            put("currency_code", currencyCodeFinal);
            put("payment_id", purchase.getOrderId());
            put("purchase_time", purchase_time);
            put("purchase_token", purchase.getPurchaseToken());
            put("signed_request", signedRequest);
        }};

        // Signing is called after every field is in the map and before the JSONObject is built
        // from it.
        RequestSigner.sign(params, "T3Blc2Uvc0xQT2E1UTNVdnArcVFCeGlncCtVaWFjeFg=");
        final JSONObject bodyObj = new JSONObject(params);
        HttpUtil.postJson(ApiConstants.getEndpointUrl("ORDER_SYNC"), bodyObj,
                new HttpUtil.JsonCallback() {
                    @Override
                    public void onResult(boolean ok, JSONObject obj) {
                        onSyncOrderResult(retryCount, bodyObj, purchase, productDetails, ok, obj);
                    }
                });

    }

    /**
     * Starts consume attempt 0 on the main handler after a fixed 3000 ms delay; any later retries
     * follow retryDelaysMs.
     */
    public static void consumeOrderDelayed(final String purchaseToken) {
        Util.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                consumeOrder(0, purchaseToken);
            }
        }, 3000);
    }
}
