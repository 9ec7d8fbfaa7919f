// Stand-in for Google Mobile Ads (AdMob): a request for one ad (no targeting is used by the code).
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
