package com.seldalia.nativesdk.lib;

import com.seldalia.nativesdk.utils.Util;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import z.f0;
import z.f_2;
import z.g0;
import z.g_2;

/**
 * Like JsonResponseCallback, but skips parsing when the body has neither "{" nor "[", so plain
 * "ok" goes straight to the error path.
 */
public final class JsonStringCallback implements g_2 {

    public final ApiClient.ApiCallback listener;
    public final String logTag;

    public JsonStringCallback(ApiClient.ApiCallback listener, String logTag) {
        this.listener = listener;
        this.logTag = logTag;
    }

    @Override
    public void onFailure(f_2 call, IOException e) {
        String s = e.getLocalizedMessage();
        ApiClient.callbackError(listener, s);
    }

    @Override
    public void onResponse(f_2 call, f0 response) throws IOException {
        if (listener == null) {
            return;
        }
        g0 body = response.d();
        String resBodyStr = "{}";
        if (body != null) {
            resBodyStr = body.m();
        }
        if (ApiClient.debug) {
            Util.log(logTag + " response body: \n" + resBodyStr);
        }

        JSONObject bodyJson = null;
        try {
            // A body that starts with "[" passes this check but still fails JSONObject parsing and
            // is reported as an error.
            if (resBodyStr.contains("{") || resBodyStr.contains("[")) {
                bodyJson = new JSONObject(resBodyStr);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        if (bodyJson != null) {
            listener.onResult(true, bodyJson);
        } else {
            ApiClient.callbackError(listener, "invalid json string: " + resBodyStr);
        }
    }
}
