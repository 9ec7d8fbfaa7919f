// Stand-in for Google Play Billing's BillingClientStateListener: told when setup finishes or the
// service disconnects.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
