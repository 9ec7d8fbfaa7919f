/*
 * Serves as an OkHttp callback that reads the whole response body, parses it as a JSON object and
 * passes it to the listener with success true. Unparseable bodies and transport failures go
 * through HttpUtil.callbackError, and debug mode logs each body under logTag.
 */
package com.seldalia.nativesdk.lib;

import com.seldalia.nativesdk.utils.Util;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class JsonResponseCallback implements Callback {

    public final HttpUtil.JsonCallback listener;
    public final String logTag;

    public JsonResponseCallback(HttpUtil.JsonCallback listener, String logTag) {
        this.listener = listener;
        this.logTag = logTag;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        HttpUtil.callbackError(listener, e.getLocalizedMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // With no listener the response is closed unread; onFailure still calls callbackError.
        if (listener == null) {
            response.close();
            return;
        }
        ResponseBody body = response.body();
        // A null body is treated as "{}", so the listener gets an empty object rather than an
        // error.
        String resBodyStr = "{}";
        if (body != null) {
            // string() reads the entire body into memory and closes it.
            resBodyStr = body.string();
        }
        if (HttpUtil.debug) {
            Util.log(logTag + " response body: \n" + resBodyStr);
        }
        JSONObject bodyJson = null;
        try {
            // A top-level array such as "[1]" throws here, leaves bodyJson null and ends in the
            // invalid-json error.
            bodyJson = new JSONObject(resBodyStr);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        if (bodyJson != null) {
            listener.onResult(true, bodyJson);
        } else {
            HttpUtil.callbackError(listener, "invalid json: " + resBodyStr);
        }
    }
}
