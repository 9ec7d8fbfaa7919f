// Stand-in for Google Mobile Ads (AdMob): told when the ad inspector closes (null error: closed normally).
package com.google.android.gms.ads;

public interface OnAdInspectorClosedListener {
    void onAdInspectorClosed(AdInspectorError error);
}
