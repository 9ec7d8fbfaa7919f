package app.platform;

import android.app.Activity;

import app.ui.LoadingManager;

import com.seldalia.nativesdk.interfaces.CommonDictCompleteListener;
import com.seldalia.nativesdk.lib.DeviceInfo;
import com.seldalia.nativesdk.lib.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import remote.ApiConstants;
import remote.CloudDb;

import app.util.RequestSigner;

/**
 * Fetches the cloud settings and the version info, each behind the loading
 * overlay, and relays the result to the caller.
 */
public final class SdkInitHelper {

    /**
     * Shows the loading overlay before the cloud fetch. onInitComplete hides it on every result,
     * so each show is paired with a hide.
     */
    public static void initWithCallback(Activity activity, final CommonDictCompleteListener listener) {
        LoadingManager.getInstance().show(activity);
        CloudDb.fetchSettings(new CommonDictCompleteListener() {
            @Override
            public void onComplete(final int code, final Map data) {
                onInitComplete(activity, listener, code, data);
            }
        });
    }

    /**
     * Result of {@link #initWithCallback}: hide the loading overlay and
     * relay the cloud-db result to the caller.
     */
    public static void onInitComplete(Activity activity, CommonDictCompleteListener listener,
                                      int code, Map data) {
        // The overlay is hidden before the listener runs, so the listener sees it gone and may
        // show it again itself.
        LoadingManager.getInstance().hide(activity);
        listener.onComplete(code, data);
    }

    /**
     * Signed version-info GET behind the loading overlay, with a connectTimeout option of 10. The
     * result is relayed unchanged through onVersionInfoFetched.
     */
    public static void fetchVersionInfo(Activity activity, final HttpUtil.JsonCallback callback) {
        Map<String, String> params = new HashMap<String, String>() {{
            put("package_name", DeviceInfo.packageName);
            put("platform", "Android");
        }};

        // Signing runs after both parameters are put, and the same map is then sent, so whatever
        // sign adds to it goes out with the request.
        RequestSigner.sign(params, "T3Blc2Uvc0xQT2E1UTNVdnArcVFCeGlncCtVaWFjeFg=");

        Map<String, Object> opts = new HashMap<String, Object>();
        opts.put("connectTimeout", 10);
        LoadingManager.getInstance().show(activity);
        HttpUtil.get(ApiConstants.getEndpointUrl("VERSION"), params, opts, new HttpUtil.JsonCallback() {
            @Override
            public void onResult(final boolean ok, final JSONObject response) {
                onVersionInfoFetched(activity, callback, ok, response);
            }
        });
    }

    /**
     * Result of {@link #fetchVersionInfo}: hide the loading overlay and
     * relay the version-fetch result to the caller.
     */
    public static void onVersionInfoFetched(Activity activity, HttpUtil.JsonCallback callback,
                                            boolean ok, JSONObject response) {
        // Hidden on success and failure alike, before the callback runs.
        LoadingManager.getInstance().hide(activity);
        callback.onResult(ok, response);
    }
}
