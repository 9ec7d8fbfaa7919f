/*
 * Wraps an ad error as an immutable code and message pair, with negative codes for SDK-level
 * states, 0 for success and small positive codes for failures reported by the ad SDK. The static
 * factories build instances, and error(int) and init(AdError) run the code through
 * translateMessage, which looks up a string resource in codeToMessageRes and falls back to the
 * given text. toJSONObject turns an instance into the object handed back to callers.
 */
package com.seldalia.nativesdk.admobext.exts;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.seldalia.nativesdk.R;

import app.util.AppContextHolder;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PPAdError {

    /**
     * This code has no entry in codeToMessageRes, so error(NO_CB_NAME) gets the message "Unknown
     * ad error -20".
     */
    public static final int NO_CB_NAME = -20;

    public static final int ERROR_AD_LIMIT = -9;
    public static final int ERROR_AD_LOADING = -8;
    public static final int ERROR_AD_NOT_SHOW = -7;
    public static final int ERROR_AD_NOT_LOAD = -6;
    public static final int ERROR_AD_NOT_EXISTS = -5;
    public static final int ERROR_AD_ID_EMPTY = -4;
    public static final int ERROR_AD_NOT_INIT = -2;
    public static final int ERROR_AD_NOT_FINISH = -1;
    public static final String NO_ERROR_MSG = "OK";
    public static final int NO_ERROR = 0;

    public final int code;

    public final String message;

    /**
     * init(AdError) substitutes this code for a reported 0, so 0 keeps meaning NO_ERROR.
     * ERROR_AD_SPEED has no map entry and keeps its fallback message.
     */
    public static final int ERROR_AD_SERVER = -10;
    public static final int ERROR_AD_SPEED = -11;

    public static final int ERROR_AD_INVALID_REQUEST = 1;
    public static final int ERROR_AD_NETWORK_ERROR = 2;
    public static final int ERROR_AD_NO_FILL = 3;
    public static final int ERROR_AD_APP_ID_MISSING = 8;
    public static final int ERROR_AD_MEDIATION_NO_FILL = 9;

    public PPAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The code is written as a string, so -5 is stored as "-5". A JSONException is only printed,
     * and the object is returned as filled so far.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", String.valueOf(code));
            obj.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static PPAdError noError() {
        return new PPAdError(NO_ERROR, NO_ERROR_MSG);
    }

    /**
     * error(-5) yields the not-exists resource string when a context is available; error(-11) has
     * no resource and yields "Unknown ad error -11".
     */
    public static PPAdError error(int code) {
        String defaultMsg = "Unknown ad error " + code;
        return new PPAdError(code, translateMessage(code, defaultMsg));
    }

    public static PPAdError init(int code, String msg) {
        return new PPAdError(code, msg);
    }

    /**
     * A reported code of 0 would read as success, so it becomes -10 and picks up the server-error
     * resource. The AdError's own message is kept only when no resource string is found.
     */
    public static PPAdError init(AdError ae) {
        int code = ae.getCode();
        if (code == 0) {
            code = ERROR_AD_SERVER;
        }
        String msg = ae.getMessage();
        return new PPAdError(code, translateMessage(code, msg));
    }

    /**
     * The instance initializer fills the map on construction, keyed by error code, with string
     * resource ids as values.
     */
    static class ErrorCodeMap extends HashMap<Integer, Integer> {
        {
            put(ERROR_AD_NOT_FINISH, R.string.error_ad_not_finish);
            put(ERROR_AD_NOT_INIT, R.string.error_ad_not_init);
            put(ERROR_AD_ID_EMPTY, R.string.error_ad_id_empty);
            put(ERROR_AD_NOT_EXISTS, R.string.error_ad_not_exists);
            put(ERROR_AD_NOT_LOAD, R.string.error_ad_not_load);
            put(ERROR_AD_NOT_SHOW, R.string.error_ad_not_show);
            put(ERROR_AD_LOADING, R.string.error_ad_loading);
            put(ERROR_AD_LIMIT, R.string.error_ad_limit);
            put(ERROR_AD_SERVER, R.string.error_ad_server);

            put(ERROR_AD_INVALID_REQUEST, R.string.error_ad_invalid_request);
            put(ERROR_AD_NETWORK_ERROR, R.string.error_ad_network_error);
            put(ERROR_AD_NO_FILL, R.string.error_ad_no_fill);
            put(ERROR_AD_APP_ID_MISSING, R.string.error_ad_app_id_missing);
            put(ERROR_AD_MEDIATION_NO_FILL, R.string.error_ad_mediation_no_fill);
        }
    }

    /**
     * Shared by every translateMessage call, so adding an entry here changes the message that
     * later error(int) and init(AdError) calls produce.
     */
    public static final ErrorCodeMap codeToMessageRes = new ErrorCodeMap();

    // Returns the localized message for the code, or the given message when none is available
    private static String translateMessage(int code, String origin) {
        Integer res = codeToMessageRes.get(code);
        String newMessage = "";
        // When the holder has no context yet, newMessage stays empty and the origin text is
        // returned.
        Context context = AppContextHolder.getContext();
        if (res != null && context != null) {
            newMessage = context.getString(res);
        }
        // A resource that resolves to an empty string also falls back to origin.
        if (!TextUtils.isEmpty(newMessage)) {
            return newMessage;
        }
        return origin;
    }
}
