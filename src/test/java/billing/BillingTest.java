/*
 * Drives the activity's billing calls end to end. FakeBillingStore supplies products and decides
 * whether a purchase is approved. Replies come back as Unity messages read with reply. Order sync
 * and count calls go to the test server, whose requests and orders are read under locks because
 * they can change while a test reads them. Before each test, resetBilling resets the store to two
 * products and clears PayManager's static caches and the stored purchase count.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.FakeBillingStore;
import com.seldalia.nativesdk.lib.DeviceInfo;
import com.seldalia.nativesdk.lib.UserDataStore;
import com.seldalia.unitysdk.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import ads.PayManager;
import testsupport.AppTestBase;

public class BillingTest extends AppTestBase {

    @Before
    public void resetBilling() {
        FakeBillingStore.reset();
        // Prices are in micro-units: 1990000 is 1.99 USD and 990000 is 0.99 EUR, as later checked.
        FakeBillingStore.addProduct("gems", "Gems", "A bag of gems", 1990000, "USD");
        FakeBillingStore.addProduct("coins", "Coins", "A pile of coins", 990000, "EUR");
        // Both caches are static and would carry product details and pending purchases into the
        // next test.
        PayManager.productDetailsCache.clear();
        PayManager.getInstance().pendingProducts.clear();
        // Cleared so the count test can see the count arrive.
        UserDataStore.purchaseCountData = null;
        activity.setUnityObjectName("Shop");
    }

    /**
     * Every billing reply is awaited with a 5000 ms clock budget.
     */
    private static JSONObject reply(String method) throws Exception {
        String message = awaitUnity(method, 5000);
        assertNotNull("no Unity message to " + method, message);
        return new JSONObject(message);
    }

    /**
     * Counts server requests whose path matches, holding the list's monitor while iterating.
     */
    private int requestCount(String path) {
        int count = 0;
        synchronized (server.requests) {
            for (JSONObject request : server.requests) {
                if (request.optString("path").equals(path)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Reads the order stored under a purchase token, holding the server's monitor. Gives null when
     * none is stored.
     */
    private JSONObject order(String token) {
        synchronized (server) {
            return server.orders.get(token);
        }
    }

    /** Runs the main looper clock (for the delayed order calls) until the server holds the order. */
    private JSONObject awaitOrder(String token, String key, long clockMs) throws Exception {
        // With clockMs 2000 this checks at 0, 500, 1000, 1500 and 2000, settling 500 ms in
        // between, then reads once more. A null key accepts any order, otherwise that key must be
        // true.
        for (long clock = 0; clock <= clockMs; clock += 500) {
            JSONObject order = order(token);
            if (order != null && (key == null || order.optBoolean(key))) {
                return order;
            }
            settle(500);
        }
        return order(token);
    }

    /**
     * Approves the next purchase, buys productId, asserts code 0 and returns the first purchase in
     * the reply.
     */
    private JSONObject buy(String productId) throws Exception {
        FakeBillingStore.approveNextPurchase();
        activity.purchaseAsync("OnBuy", "b1", productId);
        JSONObject reply = reply("OnBuy");
        assertEquals(0, reply.getInt("code"));
        return reply.getJSONArray("data").getJSONObject(0);
    }

    @Test
    public void onReadyIsAnsweredOnceBillingSetupIsDone() throws Exception {
        // A fresh start: the setup of the new activity's billing client has not run yet.
        PayManager.errorBase = 68601;
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).create().get();
        fresh.setUnityObjectName("Shop");
        fresh.onReady("OnReady", "r1");
        // Right after onReady the reply is not there yet. It appears only once billing setup has
        // run, which reply allows for.
        assertFalse(unityMessages().toString().contains("OnReady"));
        JSONObject reply = reply("OnReady");
        assertEquals(0, reply.getInt("code"));
        assertEquals("r1", reply.getString("payload"));
    }

    @Test
    public void getCatalogGivesTheKnownProducts() throws Exception {
        activity.getCatalogAsync("OnCatalog", "c1", "gems,nothing");
        JSONObject reply = reply("OnCatalog");
        assertEquals(0, reply.getInt("code"));
        JSONArray data = reply.getJSONArray("data");
        // The unknown id "nothing" is dropped without an error, so only gems comes back.
        assertEquals(1, data.length());
        JSONObject gems = data.getJSONObject(0);
        assertEquals("gems", gems.getString("productID"));
        assertEquals("Gems", gems.getString("title"));
        // 1990000 micros turn into the number 1.99 and the formatted price $1.99.
        assertEquals(1.99, gems.getDouble("price"), 1e-9);
        assertEquals("$1.99", gems.getString("fullPrice"));
        assertEquals("USD", gems.getString("priceCurrencyCode"));
        assertEquals("$", gems.getString("priceCurrencySymbol"));
    }

    @Test
    public void purchaseIsUnpaidByDefault() throws Exception {
        activity.purchaseAsync("OnBuy", "b1", "gems");
        JSONObject reply = reply("OnBuy");
        // Without approveNextPurchase the store answers 1, the user-cancelled code in the mapping
        // below, and no order sync is sent.
        assertEquals(1, reply.getInt("code"));
        settle(2000);
        assertEquals(0, requestCount("/order/sync"));
    }

    @Test
    public void approvedPurchaseReachesUnityTheServerAndThePaymentListener() throws Exception {
        // Registers OnPaid as the reply for a finished payment before the purchase is made.
        activity.onPaymentFinish("OnPaid", "f1");
        FakeBillingStore.approveNextPurchase();
        // The fourth argument comes back as the purchase's developerPayload.
        activity.purchaseAsync("OnBuy", "b1", "coins", "account-7");
        JSONObject reply = reply("OnBuy");
        assertEquals(0, reply.getInt("code"));
        JSONObject purchase = reply.getJSONArray("data").getJSONObject(0);
        assertEquals("coins", purchase.getString("productID"));
        assertEquals("account-7", purchase.getString("developerPayload"));
        String token = purchase.getString("purchaseToken");

        JSONObject paid = reply("OnPaid");
        assertEquals(0, paid.getInt("code"));
        assertEquals(token, paid.getJSONObject("data").getString("PurchaseToken"));
        assertEquals("EUR", paid.getJSONObject("data").getString("CurrencyCode"));

        JSONObject order = awaitOrder(token, null, 2000);
        assertNotNull(order);
        assertEquals("coins", order.getString("product_id"));
        // The server gets the EUR price as the string 0.99.
        assertEquals("0.99", order.getString("price"));
        assertEquals(purchase.getString("paymentID"), order.getString("payment_id"));
    }

    @Test
    public void getPurchasesListsOwnedPurchasesAndResyncsThem() throws Exception {
        String token = buy("gems").getString("purchaseToken");
        awaitOrder(token, null, 2000);
        // The count after the purchase's own sync, which the listing below must raise by one.
        int syncs = requestCount("/order/sync");

        // With the cache cleared, the listing has to fetch product details again.
        PayManager.productDetailsCache.clear();
        activity.getPurchasesAsync("OnOwned", "o1");
        JSONObject reply = reply("OnOwned");
        assertEquals(0, reply.getInt("code"));
        JSONArray data = reply.getJSONArray("data");
        assertEquals(1, data.length());
        assertEquals(token, data.getJSONObject(0).getString("purchaseToken"));
        // Listing owned purchases resends exactly one order sync.
        until(() -> requestCount("/order/sync") == syncs + 1);
    }

    @Test
    public void consumeConsumesInBillingAndThenOnTheServer() throws Exception {
        String token = buy("gems").getString("purchaseToken");
        awaitOrder(token, null, 2000);

        activity.consumePurchaseAsync("OnConsume", "k1", token);
        JSONObject reply = reply("OnConsume");
        assertEquals(0, reply.getInt("code"));
        assertEquals(token, reply.getJSONObject("data").getString("purchaseToken"));
        // The consume goes to billing first, then the server marks the order as consumed.
        assertTrue(awaitOrder(token, "consumed", 5000).getBoolean("consumed"));

        activity.consumePurchaseAsync("OnConsumeAgain", "k2", token);
        // A second consume of the same token answers 68618, the code mapped from ITEM_NOT_OWNED.
        assertEquals(68618, reply("OnConsumeAgain").getInt("code"));
    }

    @Test
    public void orderCountIsFetchedAfterLoadAndShownOnTheSupportPage() throws Exception {
        synchronized (server) {
            // Two stored orders for this device make the expected count 2.
            server.orders.put("t1", new JSONObject().put("device_id", DeviceInfo.deviceId).put("id", "1"));
            server.orders.put("t2", new JSONObject().put("device_id", DeviceInfo.deviceId).put("id", "2"));
        }
        // The user data loads when the activity starts; the count follows 1.5 s later.
        MainActivity started = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 8000;
        // Polls until the stored count reads "2", giving up after 8 s of real time.
        while (!"2".equals(UserDataStore.purchaseCountData) && System.currentTimeMillis() < end) {
            settle(0);
        }

        started.supportPageNew("My Game", "uid:3");
        Intent intent = shadowOf(started).getNextStartedActivity();
        String metadata = Uri.parse(intent.getStringExtra("url")).getQueryParameter("metadata");
        // The support URL's metadata parameter is Base64-encoded JSON, and purchase there reads $2
        // for two orders.
        JSONObject json = new JSONObject(new String(Base64.decode(metadata, Base64.DEFAULT)));
        assertEquals("$2", json.getString("purchase"));
    }

    @Test
    public void billingCodesAreMappedForUnity() {
        // Each pair is a billing response code and the code Unity should receive for it.
        int[][] mapping = {
                {BillingClient.BillingResponseCode.OK, 0},
                {BillingClient.BillingResponseCode.USER_CANCELED, 1},
                {BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, 2},
                {BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, 3},
                {BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, 68614},
                {BillingClient.BillingResponseCode.DEVELOPER_ERROR, 68615},
                {BillingClient.BillingResponseCode.ERROR, 68616},
                {BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, 68617},
                {BillingClient.BillingResponseCode.ITEM_NOT_OWNED, 68618},
                {BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, 68608},
                {BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, 68609},
                // PayManager's own codes and unlisted ones pass through.
                {68601, 68601}, {68604, 68604}, {BillingClient.BillingResponseCode.NETWORK_ERROR, 12},
        };
        for (int[] pair : mapping) {
            assertEquals("code " + pair[0], pair[1], PayManager.mapResponseCode(pair[0]));
        }
    }

    @Test
    public void callsBeforeBillingIsReadyGet68601() throws Exception {
        // A created but not yet set-up activity: every billing call on it answers 68601.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).create().get();
        fresh.setUnityObjectName("Shop");
        fresh.getCatalogAsync("OnCatalog", "c1", "gems");
        fresh.purchaseAsync("OnBuy", "b1", "gems");
        fresh.getPurchasesAsync("OnOwned", "o1");
        fresh.consumePurchaseAsync("OnConsume", "k1", "token");
        for (String method : new String[] {"OnCatalog", "OnBuy", "OnOwned", "OnConsume"}) {
            assertEquals(method, 68601, reply(method).getInt("code"));
        }
    }

    @Test
    public void missingOrUnknownProductIdsAreRefused() throws Exception {
        activity.purchaseAsync("OnEmpty", "b1", "");
        // An empty product id answers 68604. So does the list ",", which holds no ids.
        assertEquals(68604, reply("OnEmpty").getInt("code"));
        activity.getCatalogAsync("OnNoIds", "c1", ",");
        assertEquals(68604, reply("OnNoIds").getInt("code"));
        FakeBillingStore.approveNextPurchase();
        activity.purchaseAsync("OnUnknown", "b2", "nothing");
        // An unknown product answers 68603 even when the purchase would be approved.
        assertEquals(68603, reply("OnUnknown").getInt("code"));
    }

    @Test
    public void orderSyncIsRetriedAfterAServerError() throws Exception {
        // Makes the first order sync fail. One request is made and no order is stored.
        server.failingPaths.add("/order/sync");
        String token = buy("gems").getString("purchaseToken");
        long end = System.currentTimeMillis() + 5000;
        while (requestCount("/order/sync") == 0 && System.currentTimeMillis() < end) {
            settle(100);
        }
        assertEquals(1, requestCount("/order/sync"));
        assertNull(order(token));

        server.failingPaths.clear();
        // With the failure cleared, a retry sends a second sync, and the order arrives within 6000
        // ms of looper clock.
        JSONObject order = awaitOrder(token, null, 6000);
        assertNotNull(order);
        assertEquals(2, requestCount("/order/sync"));
    }
}
