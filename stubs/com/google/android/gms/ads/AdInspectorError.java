// Stand-in for Google Mobile Ads (AdMob): the error handed to OnAdInspectorClosedListener.
package com.google.android.gms.ads;

public class AdInspectorError extends AdError {
    public AdInspectorError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
