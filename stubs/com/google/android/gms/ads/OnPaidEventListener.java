// Stand-in for Google Mobile Ads (AdMob): told the estimated earnings of an ad impression.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
