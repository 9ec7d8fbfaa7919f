// Stand-in for Google Play services' CommonStatusCodes: the status codes shared by its APIs.
package com.google.android.gms.common.api;

public class CommonStatusCodes {

    /**
     * Only four of the SDK's common codes are defined here, so getStatusCodeString names fewer
     * codes than the SDK does.
     */
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final int DEVELOPER_ERROR = 10;

    /**
     * An untranslated debug text for a code: its constant's name, or "unknown status code: N".
     */
    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case RESOLUTION_REQUIRED:
                return "RESOLUTION_REQUIRED";
            case NETWORK_ERROR:
                return "NETWORK_ERROR";
            case INTERNAL_ERROR:
                return "INTERNAL_ERROR";
            case DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
