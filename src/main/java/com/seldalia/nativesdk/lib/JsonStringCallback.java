/*
 * Works like JsonResponseCallback: it reads the whole body, parses a JSON object and hands it to
 * the listener, or reports through HttpUtil.callbackError. The difference is that parsing is
 * attempted only when the text contains a brace or bracket, and the error text is prefixed
 * "invalid json string: ".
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

public final class JsonStringCallback implements Callback {

    public final HttpUtil.JsonCallback listener;
    public final String logTag;

    public JsonStringCallback(HttpUtil.JsonCallback listener, String logTag) {
        this.listener = listener;
        this.logTag = logTag;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        HttpUtil.callbackError(listener, e.getLocalizedMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // With no listener the response is closed unread, which releases the connection.
        if (listener == null) {
            response.close();
            return;
        }
        ResponseBody body = response.body();
        String resBodyStr = "{}";
        if (body != null) {
            resBodyStr = body.string();
        }
        if (HttpUtil.debug) {
            Util.log(logTag + " response body: \n" + resBodyStr);
        }

        JSONObject bodyJson = null;
        try {
            // A body of "OK" skips parsing and ends as an error. "[1,2]" passes the check, but the
            // JSONObject constructor throws, so it also ends as an error.
            if (resBodyStr.contains("{") || resBodyStr.contains("[")) {
                bodyJson = new JSONObject(resBodyStr);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        if (bodyJson != null) {
            listener.onResult(true, bodyJson);
        } else {
            HttpUtil.callbackError(listener, "invalid json string: " + resBodyStr);
        }
    }
}
