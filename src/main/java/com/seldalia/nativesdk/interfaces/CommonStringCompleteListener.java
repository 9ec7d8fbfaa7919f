/*
 * Callback receiving a result code and a string holding the result data.
 */
package com.seldalia.nativesdk.interfaces;

public interface CommonStringCompleteListener {
    void onComplete(int code, String data);
}
