// Stand-in for Google sign-in's GoogleSignInStatusCodes: the sign-in status codes on top of
// CommonStatusCodes.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class GoogleSignInStatusCodes extends CommonStatusCodes {

    public static final int SIGN_IN_FAILED = 12500;
    public static final int SIGN_IN_CANCELLED = 12501;
    public static final int SIGN_IN_CURRENTLY_IN_PROGRESS = 12502;

    /**
     * An untranslated debug text for a code: its constant's name.
     */
    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SIGN_IN_FAILED:
                return "SIGN_IN_FAILED";
            case SIGN_IN_CANCELLED:
                return "SIGN_IN_CANCELLED";
            case SIGN_IN_CURRENTLY_IN_PROGRESS:
                return "SIGN_IN_CURRENTLY_IN_PROGRESS";
            default:
                return CommonStatusCodes.getStatusCodeString(statusCode);
        }
    }
}
