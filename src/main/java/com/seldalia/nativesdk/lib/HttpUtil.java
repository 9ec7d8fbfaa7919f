/*
 * Sends asynchronous HTTP requests with OkHttp and reports results through JsonCallback. get and
 * post validate the URL first, and an empty or unparsable one is reported through callbackError
 * synchronously on the calling thread with no network call. Valid requests get a freshly built
 * OkHttpClient each time and are enqueued, handing the callback and URL to JsonResponseCallback
 * for get or JsonStringCallback for post. postJson turns a JSONObject into a UTF-8 body with a
 * JSON content type and delegates to post.
 */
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

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class HttpUtil {

    /**
     * Constant off switch for the request-logging branches in get and postJson.
     */
    public static final Boolean debug = false;

    public interface JsonCallback {
        void onResult(boolean success, JSONObject jsonObject);
    }

    /**
     * Does nothing for a null callback; otherwise builds errPos and errMsg and calls
     * onResult(false, …) at once. errPos comes from Util.codeLine(1) and is left out when empty,
     * errMsg passes through Util.safeString; a JSONException is only printed and the callback
     * still gets what was put so far.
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

    public static void get(String url, Map params, Map options, JsonCallback callback) {

        if (TextUtils.isEmpty(url)) {
            callbackError(callback, "url is empty");
            return;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);

        if (httpUrl == null) {
            callbackError(callback, "url is invalid");
            return;
        }

        if (debug) {
            Util.log(url + " get params: \n" + params.toString());
        }

        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();

        // Each entry with a non-empty key is added after any query already in url, e.g. a url
        // ending ?a=1 with params {b=2} gives ?a=1&b=2; params must be non-null here.
        Set<Map.Entry<String, String>> entrySet = params.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String key = entry.getKey();
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            String value = entry.getValue();
            urlBuilder.addQueryParameter(key, value);
        }

        // GET sends an empty header set.
        Headers.Builder headersBuilder = new Headers.Builder();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlBuilder.build());
        requestBuilder.headers(headersBuilder.build());
        Request request = requestBuilder.build();

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Connect timeout is read from options under connectTimeout, with 15 seconds handed to
        // ParamUtils.getInt as the fallback; retry behaviour also comes from options.
        clientBuilder.connectTimeout(ParamUtils.getInt(options, "connectTimeout", 15), TimeUnit.SECONDS);
        clientBuilder.retryOnConnectionFailure(ParamUtils.getRetryOnConnectionFailure(options));
        OkHttpClient client = clientBuilder.build();
        client.newCall(request).enqueue(new JsonResponseCallback(callback, url));
    }

    public static void post(final String url, final RequestBody body, final Map headers, final JsonCallback callback) {

        if (TextUtils.isEmpty(url)) {
            callbackError(callback, "url is empty");
            return;
        }

        HttpUrl httpUrl = HttpUrl.parse(url);

        if (httpUrl == null) {
            callbackError(callback, "url is invalid");
            return;
        }

        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();

        Headers.Builder headersBuilder = new Headers.Builder();

        // headers may be null; entries with empty keys are skipped and the rest added in map
        // iteration order.
        if (headers != null) {
            Set<Map.Entry<String, String>> entrySet = headers.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                String key = entry.getKey();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                String value = entry.getValue();
                headersBuilder.add(key, value);
            }
        }


        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlBuilder.build());
        requestBuilder.headers(headersBuilder.build());
        requestBuilder.post(body);

        Request request = requestBuilder.build();

        // Unlike get, POST uses a fixed 15-second connect timeout and passes null options to
        // getRetryOnConnectionFailure.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(ParamUtils.getRetryOnConnectionFailure(null));
        OkHttpClient client = builder.build();
        client.newCall(request).enqueue(new JsonStringCallback(callback, url));
    }

    public static void postJson(final String url, final JSONObject data, final JsonCallback callback) {
        Map headers = new HashMap();
        headers.put("Content-Type", "application/json");

        if (debug) {
            Util.log(url + " post data: \n" + data);
        }
        // Serialises data with toString and encodes it as UTF-8 bytes; data must be non-null since
        // this call dereferences it.
        RequestBody body = RequestBody.create(data.toString().getBytes(StandardCharsets.UTF_8));

        HttpUtil.post(url, body, headers, callback);
    }

}
