// Stand-in for Google Mobile Ads (AdMob): a banner view. loadAd answers its AdListener on the main looper;
// a loaded banner counts one impression (and its paid event) once it is attached to a window.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.internal.AdServing;

public class AdView extends FrameLayout {
    /** Estimated earnings of one impression. */
    private static final long VALUE_MICROS = 500;

    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean impressionDue;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    /**
     * May be called again here; the Mobile Ads SDK throws IllegalStateException when the size is
     * set twice.
     */
    public void setAdSize(AdSize adSize) {
        setMinimumWidth(adSize.getWidthInPixels(getContext()));
        setMinimumHeight(adSize.getHeightInPixels(getContext()));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    /** Null until a load fills. */
    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * No ad size check here; the Mobile Ads SDK throws when loadAd comes before the size is set.
     */
    public void loadAd(AdRequest adRequest) {
        AdServing.post(() -> {
            if (destroyed) return;
            LoadAdError error = AdServing.checkRequest(adUnitId);
            if (error != null) {
                if (adListener != null) adListener.onAdFailedToLoad(error);
                return;
            }
            responseInfo = AdServing.newResponseInfo();
            impressionDue = true;
            if (adListener != null) adListener.onAdLoaded();
            if (isAttachedToWindow()) recordImpression();
        });
    }

    public void destroy() {
        destroyed = true;
        impressionDue = false;
        adListener = null;
        onPaidEventListener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (impressionDue) AdServing.post(this::recordImpression);
    }

    private void recordImpression() {
        if (!impressionDue || destroyed) return;
        impressionDue = false;
        if (adListener != null) adListener.onAdImpression();
        if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(AdServing.estimatedValue(VALUE_MICROS));
    }
}
