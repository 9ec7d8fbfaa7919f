/*
 * Callback receiving a success flag and the ad error value describing the result.
 */
package com.seldalia.nativesdk.interfaces;

import com.seldalia.nativesdk.admobext.exts.PPAdError;

public interface OnAdCompleteListener {
    void onComplete(boolean isSuc, PPAdError result);
}
