/*
 * Callback with no arguments, signaling only that an operation has completed.
 */
package com.seldalia.nativesdk.interfaces;

public interface CommonCompleteListener {
    void onComplete();
}
