/*
 * Callback receiving a single integer count when the operation completes.
 */
package com.seldalia.nativesdk.interfaces;

public interface OnAdNumCompleteListener {
    void onComplete(int num);
}
