/*
 * Callback receiving a result code and an ad id when an ad operation ends.
 */
package com.seldalia.nativesdk.interfaces;

public interface AdCompleteListener {
    void onComplete(int code, String adId);
}
