// Stand-in for Google Play Billing's Purchase: reads its fields from the purchase's original JSON
// (orderId, productId, purchaseTime, purchaseState, purchaseToken, obfuscatedAccountId,
// developerPayload).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    /**
     * Reads only productId; the Play Billing class also reads a productIds array when present.
     */
    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    /**
     * Returns the raw JSON value, 0 when absent; Play Billing maps the raw state to PURCHASED or
     * PENDING instead.
     */
    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    /** Null when the purchase carries no obfuscated account id. */
    public AccountIdentifiers getAccountIdentifiers() {
        if (!json.has("obfuscatedAccountId")) {
            return null;
        }
        return new AccountIdentifiers(json.optString("obfuscatedAccountId"));
    }
}
