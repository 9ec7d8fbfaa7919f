/*
 * Wraps a BillingClient for one-time (INAPP) products, turning its asynchronous results into JSON
 * arrays or objects with remapped integer codes for callers' listeners. Each public query first
 * checks that billingClient is non-null and ready, else it reports 68601 at once. Otherwise it
 * starts an async request, and a private handler builds the JSON and passes it through
 * deliverArray or the listener. Product details are kept in a static map, so a purchase can launch
 * at once on a hit or fetch details first on a miss. Completed purchases come back through
 * onPurchasesUpdated, which answers the listener saved by startPurchase and later hands each order
 * to OrderManager.syncOrder and the optional purchaseListener.
 */
package ads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.seldalia.nativesdk.interfaces.CommonJsonCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonListCompleteListener;
import com.seldalia.nativesdk.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.platform.OrderManager;

import lib.util.collect.common.ListUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the billing client as its purchases-updated listener, so purchase results from
 * the billing flow arrive in onPurchasesUpdated rather than in the call that launched the flow.
 */
public final class PayManager implements PurchasesUpdatedListener {

    public static int errorBase = 68601;
    /**
     * Shared cache from product id to details, written by every handler that receives a details
     * list and read by startPurchase, handlePurchase and handleOwnedPurchase to skip a network
     * query; entries are replaced, never removed.
     */
    public static final HashMap<String, ProductDetails> productDetailsCache;

    static {
        productDetailsCache = new HashMap<>();
    }

    /**
     * Volatile so the double-checked locking in getInstance cannot publish a partly built instance
     * to another thread.
     */
    public static volatile PayManager instance;
    /**
     * Every public entry point checks this for null and isReady() before use; fetchProductDetails
     * does not check it and relies on its callers.
     */
    public BillingClient billingClient;

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both saw null from creating two managers.
     */
    public static PayManager getInstance() {
        if (instance == null) {
            synchronized (PayManager.class) {
                if (instance == null) {
                    instance = new PayManager();
                }
            }
        }
        return instance;
    }


    /**
     * Launches the purchase flow for one INAPP product, using cached details if present or
     * querying them first. The purchase outcome is not returned here but reaches the listener
     * later through onPurchasesUpdated, or through launchPurchaseFlow if the product cannot be
     * found.
     */
    public final void startPurchase(Activity activity, String productId, String developerPayload, CommonListCompleteListener listener) {
        if (billingClient == null || !billingClient.isReady()) {
            deliverArray(listener, 68601, null);
            Util.log("PayManager may be not init.");
            return;
        }

        if (TextUtils.isEmpty(productId)) {
            deliverArray(listener, 68604, null);
            return;
        }

        // Saved before the flow starts so onPurchasesUpdated can answer this caller; a second
        // purchase started before the first finishes overwrites it, and the first listener is then
        // never called.
        pendingListener = listener;
        // Also read by handlePurchase when it must fetch details for a completed purchase.
        productType = BillingClient.ProductType.INAPP;

        ProductDetails productDetails = productDetailsCache.get(productId);
        if (productDetails != null) {
            List<BillingFlowParams.ProductDetailsParams> productParams = ListUtils.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails).build()
            );
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productParams);
            if (!TextUtils.isEmpty(developerPayload)) {
                builder.setObfuscatedAccountId(developerPayload);
            }
            BillingResult billingResult = billingClient.launchBillingFlow(activity, builder.build());
            // A failed launch is only logged here; no code is delivered to the listener on this
            // path.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Util.log("launchBillingFlow result: " + billingResult.getResponseCode() + " debug: " + billingResult.getDebugMessage());
            }
        } else {
            ArrayList<String> productIds = new ArrayList<>();
            productIds.add(productId);
            // On a cache miss the flow launches only after the details query returns, inside
            // launchPurchaseFlow.
            fetchProductDetails(productIds, BillingClient.ProductType.INAPP, (responseCode, productDetailsList) ->
                    launchPurchaseFlow(productId, activity, developerPayload, listener, responseCode, productDetailsList));
        }
    }

    /**
     * Lists owned INAPP purchases and, as a side effect, syncs each purchased one through
     * handleOwnedPurchase.
     */
    public final void queryPurchases(CommonListCompleteListener listener) {
        if (billingClient == null || !billingClient.isReady()) {
            deliverArray(listener, 68601, null);
            Util.log("PayManager may be not init.");
            return;
        }

        QueryPurchasesParams queryPurchasesParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
        billingClient.queryPurchasesAsync(queryPurchasesParams,
                (billingResult, list) ->
                        onPurchasesQueried(BillingClient.ProductType.INAPP, listener, billingResult, list));
    }


    /**
     * Joins the signature and the Base64 of the raw purchase JSON with a fixed separator; NO_WRAP
     * keeps it on one line and getBytes uses the platform default charset. Example: signature
     * "abc" and origin "{}" give "abc--GP--e30=".
     */
    public static String buildSignedRequest(String signature, String origin) {
        return signature + "--GP--" + Base64.encodeToString(origin.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Builds the JSON shape shared by purchase updates and purchase queries; a JSONException is
     * only printed, so the caller may get a partly filled object.
     */
    public static JSONObject purchaseToJson(Purchase purchase) {
        String developerPayload;
        // Prefers the account id set at launch and falls back to the purchase's developer payload
        // when there are no account identifiers.
        if (purchase.getAccountIdentifiers() != null) {
            developerPayload = purchase.getAccountIdentifiers().getObfuscatedAccountId();
        } else {
            developerPayload = purchase.getDeveloperPayload();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            List<String> products = purchase.getProducts();
            // Only the first product id is kept; a purchase with no products gets "".
            String productId = products.size() > 0 ? products.get(0) : "";
            jsonObject.put("productID", productId);
            // Converts milliseconds to whole seconds by integer division, e.g. 1700000000123
            // becomes 1700000000.
            jsonObject.put("purchaseTime", purchase.getPurchaseTime() / 1000);
            jsonObject.put("purchaseToken", purchase.getPurchaseToken());
            jsonObject.put("signedRequest", buildSignedRequest(purchase.getSignature(), purchase.getOriginalJson()));
            jsonObject.put("paymentID", purchase.getOrderId());
            // Always false here; consumption is reported separately by consumePurchase.
            jsonObject.put("isConsumed", false);
            jsonObject.put("developerPayload", developerPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * On OK, serializes and syncs only purchases in the PURCHASED state, so pending ones are left
     * out; any other code delivers an empty array with the mapped code.
     */
    private void onPurchasesQueried(String productType, CommonListCompleteListener listener, BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        JSONArray jsonArray = new JSONArray();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            try {
                for (Purchase purchase : purchases) {
                    if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        jsonArray.put(purchaseToJson(purchase));
                        // Each listed purchase is also sent for order sync, which may start one
                        // details query per uncached product.
                        handleOwnedPurchase(productType, purchase);
                    }
                }
            } catch (Exception e) {
                // An exception stops the loop, but the purchases already added are still delivered
                // below.
                e.printStackTrace();
            }
        }
        deliverArray(listener, responseCode, jsonArray);
    }

    /**
     * Requests consumption of a purchase by token; the result goes to a JSON-object listener
     * rather than a list listener.
     */
    public final void consumePurchase(String purchaseToken, CommonJsonCompleteListener listener) {
        if (billingClient == null || !billingClient.isReady()) {
            // 68601 is outside the remapped billing codes, so mapResponseCode returns it
            // unchanged.
            int errorCode = mapResponseCode(68601);
            if (listener != null) {
                listener.onComplete(errorCode, null);
            }
            Util.log("PayManager may be not init.");
            return;
        }


        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        billingClient.consumeAsync(consumeParams, (billingResult, s) -> onConsumeResult(listener, billingResult, s));
    }

    /**
     * On OK, returns an object holding the consumed token and tells OrderManager about it; on any
     * other code the listener gets a null object with the mapped code.
     */
    private void onConsumeResult(CommonJsonCompleteListener listener, BillingResult billingResult, String purchaseToken) {
        int responseCode = billingResult.getResponseCode();
        JSONObject jsonObject = null;
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            jsonObject = new JSONObject();
            try {
                jsonObject.put("purchaseToken", purchaseToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            OrderManager.consumeOrderDelayed(purchaseToken);
        }

        // Mapping happens after the OK test, which must compare against the raw billing code.
        responseCode = mapResponseCode(responseCode);
        if (listener != null) {
            listener.onComplete(responseCode, jsonObject);
        }
    }

    /**
     * Callback for purchases finished through the billing flow, called once their product details
     * are known.
     */
    public interface PurchaseListener {
        void onPurchased(ProductDetails productDetails, Purchase purchase);
    }

    /**
     * Notified only on the handlePurchase path; purchases restored by queryPurchases go through
     * handleOwnedPurchase and never reach it.
     */
    public PurchaseListener purchaseListener = null;

    /**
     * Receives billing-flow results. The JSON array is delivered at once to pendingListener, while
     * order handling for each purchase is posted to the main thread 800 ms later, so the listener
     * always hears first.
     */
    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        JSONArray jsonArray = null;
        // Only PURCHASED entries are serialized and scheduled; with no such entries an OK result
        // delivers an empty array.
        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            jsonArray = new JSONArray();
            for (Purchase purchase : list) {
                if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    jsonArray.put(purchaseToJson(purchase));
                    Util.getMainHandler().postDelayed(() -> handlePurchaseDelayed(purchase), 800);
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.OK) {
            // An OK result with a null list is reported as 68600 instead of success; non-OK codes
            // pass through with a null array.
            responseCode = 68600;
        }

        deliverArray(pendingListener, responseCode, jsonArray);
    }

    /**
     * Set by startPurchase and read here; it is not cleared after delivery, so a later update with
     * no new purchase call reuses the last listener.
     */
    public CommonListCompleteListener pendingListener = null;

    /**
     * Queries INAPP details for the given ids and delivers them as JSON; productIds must be
     * non-null, and an empty list is answered with 68604 without a query.
     */
    public final void queryProductDetails(List<String> productIds, CommonListCompleteListener listener) {
        if (billingClient == null || !billingClient.isReady()) {
            deliverArray(listener, 68601, null);
            Util.log("PayManager may be not init.");
            return;
        }

        if (productIds.isEmpty()) {
            deliverArray(listener, 68604, null);
            return;
        }
        String productType = BillingClient.ProductType.INAPP;
        fetchProductDetails(productIds, productType, (responseCode, productDetailsList) ->
                onProductDetailsResult(listener, responseCode, productDetailsList));
    }

    /**
     * Builds one query entry per id, all with the same product type, and forwards the raw billing
     * response code and list to the callback after logging it; the code is not remapped here.
     */
    public final void fetchProductDetails(List<String> productIds, String productType, ProductQueryCallback callback) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String id : productIds) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(productType)
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(ListUtils.copyOf(productList))
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            int responseCode = billingResult.getResponseCode();
            Util.log("queryProductDetailsAsync Response code: " + billingResult.getResponseCode() + " debug message: " + billingResult.getDebugMessage());
            callback.onResult(responseCode, productDetailsList);
        });
    }

    /**
     * Caches each returned product and converts it to JSON; the response code is passed on even
     * when it is not OK, with whatever array was built.
     */
    private void onProductDetailsResult(CommonListCompleteListener listener, int responseCode, List<ProductDetails> productDetailsList) {
        JSONArray jsonArray = new JSONArray();
        if (productDetailsList != null) {
            try {
                for (ProductDetails productDetails : productDetailsList) {
                    // Caching here lets a later startPurchase launch without a second query.
                    productDetailsCache.put(productDetails.getProductId(), productDetails);
                    // Non-INAPP products keep the defaults "0", "" and 0, because the three price
                    // lookups below each apply only to INAPP.
                    String priceFull = "0";
                    if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                        ProductDetails.OneTimePurchaseOfferDetails priceDetails = productDetails.getOneTimePurchaseOfferDetails();
                        if (priceDetails != null) {
                            priceFull = priceDetails.getFormattedPrice();
                        }
                    }

                    String priceCurrencyCode = "";
                    if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                        ProductDetails.OneTimePurchaseOfferDetails priceDetails = productDetails.getOneTimePurchaseOfferDetails();
                        if (priceDetails != null) {
                            priceCurrencyCode = priceDetails.getPriceCurrencyCode();
                        }
                    }

                    long priceMicros = 0;
                    if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                        ProductDetails.OneTimePurchaseOfferDetails priceDetails = productDetails.getOneTimePurchaseOfferDetails();
                        if (priceDetails != null) {
                            priceMicros = priceDetails.getPriceAmountMicros();
                        }
                    }

                    // Strip digits, whitespace and separators to leave the currency symbol
                    String currencySymbol = priceFull != null ? priceFull : "";
                    // Examples: "$1,234.56" gives "$", and "1,99 €" gives "€"; the default "0"
                    // gives "".
                    currencySymbol = currencySymbol.replaceAll("[\\d\\s,.]", "");

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("productID", productDetails.getProductId());
                    jsonObject.put("title", Util.safeString(productDetails.getTitle()));
                    jsonObject.put("description", Util.safeString(productDetails.getDescription()));
                    jsonObject.put("imageURI", "");
                    // Micros divided as a double, so 1990000 becomes 1.99; integer division would
                    // give 1.
                    jsonObject.put("price", (double) priceMicros / 1000000);
                    jsonObject.put("fullPrice", priceFull);
                    jsonObject.put("priceCurrencyCode", priceCurrencyCode);
                    jsonObject.put("priceCurrencySymbol", currencySymbol);
                    jsonArray.put(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        deliverArray(listener, responseCode, jsonArray);
    }

    /**
     * Remaps the code before delivery; a null listener means the result is dropped.
     */
    public static void deliverArray(CommonListCompleteListener listener, int responseCode, JSONArray jsonArray) {
        responseCode = mapResponseCode(responseCode);
        if (listener != null) {
            listener.onComplete(responseCode, jsonArray);
        }
    }

    /**
     * Keeps the first four billing codes at 0 to 3 and moves the rest of the listed ones into the
     * 686xx range, e.g. ITEM_ALREADY_OWNED becomes 68617. Codes not listed, including this class's
     * own 686xx values, are returned unchanged.
     */
    public static int mapResponseCode(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                return 0;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return 1;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return 2;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return 3;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return 68614;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return 68615;
            case BillingClient.BillingResponseCode.ERROR:
                return 68616;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return 68617;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return 68618;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return 68608;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return 68609;
            default:
                return responseCode;
        }
    }

    /**
     * Product type used by handlePurchase when it fetches missing details; startPurchase resets it
     * to INAPP.
     */
    public String productType = BillingClient.ProductType.INAPP;

    /**
     * Lists INAPP purchase history records as JSON, in the same field layout as purchaseToJson.
     */
    public final void queryPurchaseHistory(CommonListCompleteListener listener) {
        if (billingClient == null || !billingClient.isReady()) {
            deliverArray(listener, 68601, null);
            Util.log("PayManager may be not init.");
            return;
        }

        QueryPurchaseHistoryParams queryPurchaseHistoryParams =
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
        billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams,
                (billingResult, list) -> onPurchaseHistoryResult(listener, billingResult, list));
    }

    /**
     * Null records are skipped; on a non-OK code or a null list an empty array is delivered with
     * the mapped code.
     */
    private void onPurchaseHistoryResult(CommonListCompleteListener listener, BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        JSONArray jsonArray = new JSONArray();
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchaseHistoryRecordList != null) {
            try {
                Util.log("purchaseHistoryRecordList count: " + purchaseHistoryRecordList.size());

                for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {
                    if (purchaseHistoryRecord == null) {
                        continue;
                    }
                    JSONObject jsonObject = new JSONObject();
                    List<String> products = purchaseHistoryRecord.getProducts();
                    String productId = products.size() > 0 ? products.get(0) : "";
                    jsonObject.put("productID", productId);
                    jsonObject.put("purchaseTime", purchaseHistoryRecord.getPurchaseTime() / 1000);
                    jsonObject.put("purchaseToken", purchaseHistoryRecord.getPurchaseToken());
                    jsonObject.put("signedRequest", buildSignedRequest(purchaseHistoryRecord.getSignature(), purchaseHistoryRecord.getOriginalJson()));
                    // paymentID is left empty for history records, and developerPayload comes
                    // straight from the record.
                    jsonObject.put("paymentID", "");
                    jsonObject.put("isConsumed", false);
                    jsonObject.put("developerPayload", purchaseHistoryRecord.getDeveloperPayload());
                    jsonArray.put(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        deliverArray(listener, responseCode, jsonArray);
    }

    /**
     * Callback target for handleOwnedPurchase: caches every returned product with a non-empty id
     * and syncs only the one matching the purchase, without notifying purchaseListener.
     */
    public static void notifyPurchaseDetails(String productId, Purchase purchase, int responseCode, List<ProductDetails> productDetailsList) {
        if (responseCode == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
            try {
                for (ProductDetails productDetails : productDetailsList) {
                    String pId = productDetails.getProductId();
                    if (TextUtils.isEmpty(pId)) {
                        continue;
                    }
                    productDetailsCache.put(productDetails.getProductId(), productDetails);
                    if (pId.equals(productId)) {
                        OrderManager.syncOrder(productDetails, purchase, 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Second half of startPurchase on a cache miss: caches the returned details and launches the
     * flow for the matching product. If the query failed or no id matched, the listener gets 68603
     * directly.
     */
    private void launchPurchaseFlow(String productId, Activity activity, String developerPayload, CommonListCompleteListener listener, int responseCode, List<ProductDetails> productDetailsList) {
        // Cleared only when a returned id matches, so an OK response that lacks the requested
        // product still counts as an error.
        boolean error = true;
        if (responseCode == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
            try {
                for (ProductDetails productDetails : productDetailsList) {
                    String pId = productDetails.getProductId();
                    if (TextUtils.isEmpty(pId)) {
                        continue;
                    }
                    productDetailsCache.put(productDetails.getProductId(), productDetails);
                    Util.log("purchase query product Id: " + pId);

                    // Launch runs inside the loop; a launch failure is only logged and is not
                    // reported as 68603.
                    if (pId.equals(productId)) {
                        error = false;
                        List<BillingFlowParams.ProductDetailsParams> productParams = ListUtils.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails).build()
                        );
                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productParams);
                        if (!TextUtils.isEmpty(developerPayload)) {
                            builder.setObfuscatedAccountId(developerPayload);
                        }
                        BillingResult billingResult = billingClient.launchBillingFlow(activity, builder.build());
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Util.log("launchBillingFlow result: " + billingResult.getResponseCode() + " debug: " + billingResult.getDebugMessage());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (error) {
            deliverArray(listener, 68603, null);
        }
    }

    /**
     * Receives the raw billing response code and a details list that may be null.
     */
    public interface ProductQueryCallback {
        void onResult(int responseCode, List<ProductDetails> productDetailsList);
    }

    /**
     * Syncs an already owned purchase with OrderManager, querying details with the given type if
     * they are not cached; unlike handlePurchase it never calls purchaseListener.
     */
    public final void handleOwnedPurchase(String productType, Purchase purchase) {
        List<String> products = purchase.getProducts();
        String productId = products.size() > 0 ? products.get(0) : "";
        ProductDetails productDetails = productDetailsCache.get(productId);
        if (productDetails != null) {
            OrderManager.syncOrder(productDetails, purchase, 0);
        } else {
            ArrayList<String> productIds = new ArrayList<>();
            productIds.add(productId);
            fetchProductDetails(productIds, productType, (responseCode, productDetailsList) ->
                    notifyPurchaseDetails(productId, purchase, responseCode, productDetailsList));
        }
    }

    /**
     * Syncs a newly completed purchase and notifies purchaseListener, fetching details first on a
     * cache miss; the fetch uses the productType field, not a parameter.
     */
    public final void handlePurchase(Purchase purchase) {
        List<String> products = purchase.getProducts();
        String productId = products.size() > 0 ? products.get(0) : "";
        ProductDetails productDetails = productDetailsCache.get(productId);
        if (productDetails != null) {
            OrderManager.syncOrder(productDetails, purchase, 0);
            if (purchaseListener != null) {
                purchaseListener.onPurchased(productDetails, purchase);
            }
        } else {
            ArrayList<String> productIds = new ArrayList<>();
            productIds.add(productId);
            fetchProductDetails(productIds, productType, (responseCode, productDetailsList) ->
                    handleProductsForPurchase(productId, purchase, responseCode, productDetailsList));
        }
    }

    /**
     * Caches returned products until the first match, then syncs and notifies for that match;
     * products after the match are not cached because of the break.
     */
    private void handleProductsForPurchase(String productId, Purchase purchase, int responseCode, List<ProductDetails> productDetailsList) {
        if (responseCode == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
            try {
                for (ProductDetails productDetails : productDetailsList) {
                    String pId = productDetails.getProductId();
                    productDetailsCache.put(productDetails.getProductId(), productDetails);

                    if (pId.equals(productId)) {
                        OrderManager.syncOrder(productDetails, purchase, 0);
                        if (purchaseListener != null) {
                            purchaseListener.onPurchased(productDetails, purchase);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Target of the delayed post in onPurchasesUpdated.
     */
    private void handlePurchaseDelayed(Purchase purchase) {
        handlePurchase(purchase);
    }

    public final int[] retryIntervals = {3, 6, 15, 30};
    public int retryCount = 0;
    public final ArrayList<CommonJsonCompleteListener> pendingProducts = new ArrayList<>();
}
