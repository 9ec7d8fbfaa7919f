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
 * Parses the whole body as a JSON object for the listener; a body that does not parse goes to
 * callbackError.
 */
public final class JsonResponseCallback implements g_2 {

    public final ApiClient.ApiCallback listener;
    public final String logTag;

    public JsonResponseCallback(ApiClient.ApiCallback listener, String logTag) {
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
        // With no listener the response is dropped; onFailure still calls callbackError.
        if (listener == null) {
            return;
        }
        g0 body = response.d();
        // A null body becomes "{}", giving an empty object and a success result.
        String resBodyStr = "{}";
        if (body != null) {
            resBodyStr = body.m();
        }
        if (ApiClient.debug) {
            Util.log(logTag + " response body: \n" + resBodyStr);
        }
        JSONObject bodyJson = null;
        try {
            bodyJson = new JSONObject(resBodyStr);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        if (bodyJson != null) {
            listener.onResult(true, bodyJson);
        } else {
            ApiClient.callbackError(listener, "invalid json: " + resBodyStr);
        }
    }
}
