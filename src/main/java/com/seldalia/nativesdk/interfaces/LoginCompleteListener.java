/*
 * Callback receiving a result code and the user data produced by a login.
 */
package com.seldalia.nativesdk.interfaces;

import com.seldalia.nativesdk.model.UserData;

public interface LoginCompleteListener {
    void onComplete(int code, UserData user);
}
