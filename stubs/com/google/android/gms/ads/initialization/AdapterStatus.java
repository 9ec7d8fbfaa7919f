// Stand-in for Google Mobile Ads (AdMob): the start state of one mediation adapter.
package com.google.android.gms.ads.initialization;

/**
 * This stub has no getInitializationState, unlike the SDK's AdapterStatus.
 */
public interface AdapterStatus {
    String getDescription();

    int getLatency();
}
