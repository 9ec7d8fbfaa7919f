// Stand-in for Google Play's side of Play Billing: the product catalog that the example or a test
// fills, and the purchases the user owns. Nothing is bought unless a test's own call to
// approveNextPurchase() approves the next purchase flow; that purchase stays owned until consumed.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class FakeBillingStore {

    private static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<PurchaseHistoryRecord> history = new ArrayList<>();
    private static boolean approveNext = false;
    private static int orderCount = 0;

    private FakeBillingStore() {
    }

    /**
     * Adds a one-time (INAPP) product; the formatted price is made from the micros and the
     * currency, e.g. 1990000 and "USD" give "$1.99".
     */
    public static synchronized void addProduct(String productId, String title, String description,
                                               long priceAmountMicros, String priceCurrencyCode) {
        // The price is always formatted in Locale.US, whatever the device locale, where Play
        // formats it for the user.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(priceCurrencyCode));
        String formattedPrice = format.format(priceAmountMicros / 1000000.0);
        catalog.put(productId, new ProductDetails(productId, BillingClient.ProductType.INAPP, title, description,
                new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, priceCurrencyCode)));
    }

    /** Only tests call this: the next purchase flow ends PURCHASED instead of USER_CANCELED. */
    public static synchronized void approveNextPurchase() {
        approveNext = true;
    }

    /** Empties the catalog, the owned purchases and the history, and drops a pending approval. */
    public static synchronized void reset() {
        catalog.clear();
        owned.clear();
        history.clear();
        approveNext = false;
    }

    static synchronized ProductDetails findProduct(String productId) {
        return catalog.get(productId);
    }

    static synchronized boolean takeApproval() {
        boolean approved = approveNext;
        approveNext = false;
        return approved;
    }

    static synchronized boolean isOwned(String productId) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    static synchronized Purchase buy(String packageName, String productId, String obfuscatedAccountId) {
        orderCount++;
        JSONObject json = new JSONObject();
        Purchase purchase;
        try {
            json.put("orderId", String.format(Locale.US, "GPA.0000-0000-0000-%05d", orderCount));
            json.put("packageName", packageName);
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            json.put("purchaseToken", UUID.randomUUID().toString());
            if (obfuscatedAccountId != null) {
                json.put("obfuscatedAccountId", obfuscatedAccountId);
            }
            // The stand-in holds no signing key, so its purchases carry an empty signature.
            purchase = new Purchase(json.toString(), "");
            history.add(new PurchaseHistoryRecord(json.toString(), ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.add(purchase);
        return purchase;
    }

    static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<>(owned);
    }

    static synchronized List<PurchaseHistoryRecord> history() {
        return new ArrayList<>(history);
    }

    static synchronized boolean consume(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                // Removing a purchase from owned keeps its history record, so history() still
                // lists consumed purchases.
                owned.remove(purchase);
                return true;
            }
        }
        return false;
    }
}
