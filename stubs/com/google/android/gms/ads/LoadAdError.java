// Stand-in for Google Mobile Ads (AdMob): the error handed to a load callback or an AdListener.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
