// Stand-in for Google Play Billing's client implementation: every answer is posted to the main
// looper and comes from FakeBillingStore. It answers unpaid: a purchase flow ends in
// USER_CANCELED unless a test approved the next purchase (FakeBillingStore.approveNextPurchase).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

final class FakeBillingClient extends BillingClient {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    FakeBillingClient(Context context, PurchasesUpdatedListener listener) {
        this.packageName = context.getPackageName();
        this.purchasesUpdatedListener = listener;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // Setup always succeeds with OK on the main looper; the library's client binds to the Play
        // service and can report failure.
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener listener) {
        // Ids missing from the catalog, or of another type, are left out of the answer.
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            ProductDetails details = FakeBillingStore.findProduct(product.getProductId());
            if (details != null && details.getProductType().equals(product.getProductType())) {
                found.add(details);
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails details = params.getProductDetailsParamsList().get(0).getProductDetails();
        BillingResult purchaseResult;
        List<Purchase> purchases = null;
        if (FakeBillingStore.isOwned(details.getProductId())) {
            purchaseResult = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
        } else if (FakeBillingStore.takeApproval()) {
            purchases = new ArrayList<>();
            purchases.add(FakeBillingStore.buy(packageName, details.getProductId(), params.getObfuscatedAccountId()));
            purchaseResult = result(BillingResponseCode.OK, "");
        } else {
            purchaseResult = result(BillingResponseCode.USER_CANCELED, "User canceled the purchase.");
        }
        List<Purchase> updated = purchases;
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(purchaseResult, updated));
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // The product type in params is ignored: every owned purchase is returned, where the
        // library filters by type.
        List<Purchase> owned = FakeBillingStore.ownedPurchases();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params,
                                          PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = FakeBillingStore.history();
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        BillingResult consumeResult = FakeBillingStore.consume(token)
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        mainHandler.post(() -> listener.onConsumeResponse(consumeResult, token));
    }
}
