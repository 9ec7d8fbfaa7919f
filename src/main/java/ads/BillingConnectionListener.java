/*
 * Keeps a Play Billing connection alive for a PayManager. A lost connection triggers delayed
 * reconnect attempts paced by the manager's retryIntervals. A finished setup records the mapped
 * response code in the shared static PayManager.errorBase. On a successful setup, the product
 * listeners queued in pendingProducts while disconnected are released and the queue is emptied.
 */
package ads;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.seldalia.nativesdk.interfaces.CommonJsonCompleteListener;
import com.seldalia.nativesdk.utils.Util;

public final class BillingConnectionListener implements BillingClientStateListener {

    public final PayManager billingManager;

    public BillingConnectionListener(PayManager billingManager) {
        this.billingManager = billingManager;
    }

    /**
     * Counts the attempt before reconnecting with a fresh listener, so the next disconnect reads
     * the following interval; with three intervals, the fourth disconnect schedules nothing.
     */
    private void retryConnection() {
        billingManager.retryCount++;
        if (billingManager.billingClient != null) {
            billingManager.billingClient.startConnection(
                    new BillingConnectionListener(billingManager));
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Util.log("onBillingServiceDisconnected");
        PayManager.errorBase = 68609;
        // Retry with the configured delay (in seconds) until the intervals run out
        if (billingManager.retryCount < billingManager.retryIntervals.length) {
            Util.getMainHandler().postDelayed(
                    this::retryConnection,
                    billingManager.retryIntervals[billingManager.retryCount] * 1000L);
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Util.log("onBillingSetupFinished: " + billingResult.getResponseCode() + " message: " +
                billingResult.getDebugMessage());
        PayManager.errorBase = PayManager.mapResponseCode(billingResult.getResponseCode());
        // Listeners are released only on success; on failure they stay queued for a later setup.
        if ((PayManager.errorBase == 0) &&
                !billingManager.pendingProducts.isEmpty()) {
            for (CommonJsonCompleteListener listener : billingManager.pendingProducts) {
                int ec = PayManager.mapResponseCode(PayManager.errorBase);
                if (listener != null) {
                    listener.onComplete(ec, null);
                }
            }
            billingManager.pendingProducts.clear();
        }
    }
}
