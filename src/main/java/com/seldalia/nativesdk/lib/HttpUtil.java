package com.seldalia.nativesdk.lib;

import android.text.TextUtils;

import com.seldalia.nativesdk.utils.Util;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ParamUtils;

import z.b0;
import z.d0;
import z.e0;
import z.x_2;
import z.y_2;

public final class HttpUtil {

    public static final Boolean debug = false;

    public interface JsonCallback {
        void onResult(boolean success, JSONObject jsonObject);
    }

    /**
     * Reports a failure through the callback with success=false and does nothing when the callback
     * is null. "errMsg" is always set; "errPos" is added only when Util.codeLine(1) returns
     * non-empty text.
     */
    public static void callbackError(JsonCallback callback, String msg) {

        if (callback == null) {
            return;
        }

        String codeLine = Util.codeLine(1);

        JSONObject jo = new JSONObject();
        try {

            if (!TextUtils.isEmpty(codeLine)) {
                jo.put("errPos", codeLine);
            }
            jo.put("errMsg", Util.safeString(msg));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onResult(false, jo);
    }

    /**
     * Sends the entries of params as query parameters on url and skips entries whose key is empty.
     * The connect timeout comes from options "connectTimeout" and defaults to 15 seconds. The
     * result arrives later through JsonResponseCallback.
     */
    public static void get(String url, HashMap params, HashMap options, JsonCallback callback) {

        if (TextUtils.isEmpty(url)) {
            callbackError(callback, "url is empty");
            return;
        }
        y_2 httpUrl = y_2.m(url);

        // A null parse result stops the request before anything is sent, and the callback gets
        // "url is invalid".
        if (httpUrl == null) {
            callbackError(callback, "url is invalid");
            return;
        }

        if (debug) {
            Util.log(url + " get params: \n" + params.toString());
        }

        y_2.a hb = httpUrl.k();

        Set<Map.Entry<String, String>> entrySet = params.entrySet();
        // 内部迭代器写法（增强for循环写法）
        for (Map.Entry<String, String> entry : entrySet) {
            String key = entry.getKey();
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            String value = entry.getValue();
            hb.a(key, value);
        }

        x_2.a hb2 = new x_2.a();

        d0.a requestBuilder = new d0.a();
        requestBuilder.k(hb.b());
        requestBuilder.f(hb2.d());
        d0 request = requestBuilder.b();

        b0.a builder2 = new b0.a();
        builder2.d(ParamUtils.getInt(options, "connectTimeout", 15), TimeUnit.SECONDS);
        builder2.L(ParamUtils.getRetryOnConnectionFailure(options));
        b0 client2 = builder2.b();
        client2.a(request).l0(new JsonResponseCallback(callback, url));
    }

    /**
     * headers may be null. Header entries with an empty key are skipped. The timeout is fixed at
     * 15 seconds, and the retry setting is read with no options. Unlike get, the response goes
     * through JsonStringCallback.
     */
    public static void post(final String url, final e0 body, final Map headers, final JsonCallback callback) {

        if (TextUtils.isEmpty(url)) {
            callbackError(callback, "url is empty");
            return;
        }

        y_2 httpUrl = y_2.m(url);

        if (httpUrl == null) {
            callbackError(callback, "url is invalid");
            return;
        }

        y_2.a hb = httpUrl.k();

        x_2.a hb2 = new x_2.a();

        if (headers != null) {
            Set<Map.Entry<String, String>> entrySet = headers.entrySet();
            // 内部迭代器写法（增强for循环写法）
            for (Map.Entry<String, String> entry : entrySet) {
                String key = entry.getKey();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                String value = entry.getValue();
                hb2.a(key, value);
            }
        }


        d0.a requestBuilder = new d0.a();
        requestBuilder.k(hb.b());
        requestBuilder.f(hb2.d());
        requestBuilder.h(body);

        d0 request = requestBuilder.b();

        b0.a builder = new b0.a();
        builder.d(15, TimeUnit.SECONDS);
        builder.L(ParamUtils.getRetryOnConnectionFailure(null));
        b0 client = builder.b();
        client.a(request).l0(new JsonStringCallback(callback, url));
    }

    /**
     * Sets the Content-Type to application/json and sends the JSON text as UTF-8 bytes.
     */
    public static void postJson(final String url, final JSONObject data, final JsonCallback callback) {
        Map headers = new HashMap();
        headers.put("Content-Type", "application/json");

        if (debug) {
            Util.log(url + " post data: \n" + data);
        }
        e0 body = e0.e(data.toString().getBytes(StandardCharsets.UTF_8));

        HttpUtil.post(url, body, headers, callback);
    }

}
