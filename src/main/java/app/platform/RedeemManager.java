package app.platform;

import android.app.Activity;

import com.seldalia.nativesdk.lib.DeviceInfo;
import com.seldalia.nativesdk.lib.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import remote.ApiConstants;

import app.ui.LoadingManager;
import app.util.RequestSigner;

/**
 * Redeem-code flow: shows the shared loading overlay, posts the redeem request
 * to the backend and relays the result once the overlay is hidden again.
 */
public final class RedeemManager {

    /**
     * Posts the redeem request behind the shared loading overlay, which onRedeemResult hides.
     */
    public static void redeemCode(final Activity activity, final String uuid, final String code, final HttpUtil.JsonCallback callback) {
        Map<String, String> params = new HashMap<String, String>() {{
            put("package_name", DeviceInfo.packageName);
            put("platform", "Android");
            put("uuid", uuid);
            put("redeem_code", code);
        }};

        RequestSigner.sign(params, "T3Blc2Uvc0xQT2E1UTNVdnArcVFCeGlncCtVaWFjeFg=");
        // Shown after signing, just before the post; onRedeemResult hides it before relaying any
        // result.
        LoadingManager.getInstance().show(activity);
        JSONObject bodyObj = new JSONObject(params);
        HttpUtil.postJson(
                ApiConstants.getEndpointUrl("PLAYER_REDEEM"),
                bodyObj,
                new HttpUtil.JsonCallback() {
                    @Override
                    public void onResult(final boolean ok, final JSONObject obj) {
                        onRedeemResult(activity, callback, ok, obj);
                    }
                });
    }

    /**
     * Result of {@link #redeemCode}: hide the loading overlay and
     * relay the redeem result to the caller.
     */
    public static void onRedeemResult(Activity activity, HttpUtil.JsonCallback callback,
                                      boolean ok, JSONObject obj) {
        // Hidden on success and failure alike, before the callback runs.
        LoadingManager.getInstance().hide(activity);
        callback.onResult(ok, obj);
    }
}
