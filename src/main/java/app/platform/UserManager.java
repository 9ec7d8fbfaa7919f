/*
 * Calls the backend user endpoints: profile index after login, account deletion, and the policy
 * check. Each request method builds a parameter map, signs it with a key that differs from the one
 * the order calls use, shows the shared loading overlay, and posts JSON. The callback goes to the
 * matching on…Complete method, which hides the overlay first and then turns the response into a
 * listener call. Every failure is reported with code 68002 and an empty or null value.
 */
package app.platform;

import android.app.Activity;
import android.text.TextUtils;

import com.seldalia.nativesdk.interfaces.CommonStringCompleteListener;
import com.seldalia.nativesdk.interfaces.LoginCompleteListener;
import com.seldalia.nativesdk.lib.DeviceInfo;
import com.seldalia.nativesdk.lib.HttpUtil;
import com.seldalia.nativesdk.model.UserData;
import com.seldalia.nativesdk.utils.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import remote.ApiConstants;

import app.system.SessionCache;
import app.ui.LoadingManager;
import app.util.RequestSigner;

/**
 * Backend user bookkeeping: the "index" (profile sync) call made after a
 * login, account deletion, and the policy check.
 */
public final class UserManager {

    /**
     * Succeeds only when ok is true and errorCode is 0. The "data" string is then passed as the
     * open id, and it is "" when the key is missing. Every other case gives 68002 with "".
     */
    public static void onDeleteUserComplete(Activity activity, CommonStringCompleteListener listener,
                                            boolean ok, JSONObject obj) {
        LoadingManager.getInstance().hide(activity);
        if (ok) {
            int code = obj.optInt("errorCode", -1);
            String openId = obj.optString("data");
            if (code == 0) {
                listener.onComplete(0, openId);
                return;
            }
        }
        Util.log("user delete api: " + obj);
        listener.onComplete(68002, "");
    }

    /**
     * The accept flag is always sent as "1"; the result is decided in onUserPolicyComplete.
     */
    public static void fetchUserPolicy(final Activity activity, final UserData data, final CommonStringCompleteListener listener) {
        Map<String, String> params = new HashMap<String, String>() {{
            put("user_id", data.getId());
            put("user_type", data.getType());
            put("accept", "1");
        }};

        RequestSigner.sign(params, "T3RSbVdwQXlNVTJodE5Ub0JQMmVraU9mdHpscXF3VFo=");
        LoadingManager.getInstance().show(activity);
        HttpUtil.postJson(ApiConstants.getEndpointUrl("USER_POLICY"), new JSONObject(params),
                new HttpUtil.JsonCallback() {
                    @Override
                    public void onResult(final boolean ok, final JSONObject obj) {
                        onUserPolicyComplete(activity, listener, ok, obj);
                    }
                });
    }

    /**
     * user_ext defaults to "" and is replaced only when the session cache has extras.
     */
    public static void fetchUserIndex(Activity activity, final UserData data, final LoginCompleteListener listener) {
        final Map<String, String> params = new HashMap<String, String>() {{
            put("platform", "Android");
            put("app_id", DeviceInfo.packageName);
            put("device_id", DeviceInfo.deviceId);
            put("user_type", data.getType());
            put("user_id", data.getId());
            put("user_name", data.getName());
            put("user_avatar", data.getAvatar());
            put("user_ext", "");
        }};

        try {
            Map<String, Object> extra = SessionCache.getInstance(activity).getExtra();
            if (extra != null) {
                // The extras map is turned into JSON and then Base64. Any exception while reading
                // or encoding them is ignored, so the request is still sent with user_ext "".
                params.put("user_ext", Util.base64Encode(new JSONObject(extra).toString()));
            }
        } catch (Exception e) {

        }

        RequestSigner.sign(params, "T3RSbVdwQXlNVTJodE5Ub0JQMmVraU9mdHpscXF3VFo=");
        LoadingManager.getInstance().show(activity);
        JSONObject bodyObj = new JSONObject(params);
        HttpUtil.postJson(ApiConstants.getEndpointUrl("USER_INDEX"), bodyObj,
                new HttpUtil.JsonCallback() {
                    @Override
                    public void onResult(final boolean ok, final JSONObject obj) {
                        onUserIndexComplete(activity, data, listener, ok, obj);
                    }
                });
    }

    /**
     * Result of {@link #fetchUserIndex}: parse the profile fields,
     * complete the login only when a non-empty open id came back, and
     * surface an error code otherwise.
     */
    public static void onUserIndexComplete(Activity activity, UserData data,
                                           LoginCompleteListener listener, boolean ok, JSONObject obj) {
        // The overlay is hidden before the response is examined, so it closes on success and on
        // failure alike.
        LoadingManager.getInstance().hide(activity);
        if (ok) {
            int code = obj.optInt("errorCode", -1);
            JSONObject dataObj = obj.optJSONObject("data");
            if (code == 0 && dataObj != null) {
                String openId = dataObj.optString("open_id");
                String userName = dataObj.optString("name");
                String avatar = dataObj.optString("avatar");
                // When the response has no "type", the type from the caller's UserData is used.
                String type = dataObj.optString("type", data.getType());
                String policy = dataObj.optString("policy");
                // A successful code with an empty open_id still counts as a failure.
                if (!TextUtils.isEmpty(openId)) {
                    UserData user = new UserData(openId, userName, avatar, type);
                    // Policy is true only for the exact string "1"; "0", any other value or a
                    // missing key gives false.
                    user.setPolicy(policy.equals("1"));

                    listener.onComplete(0, user);
                    return;
                }
            }
        }

        Util.log("user index api: " + obj);
        // On failure the listener gets a null user together with 68002.
        listener.onComplete(68002, null);
    }

    public static void deleteUser(Activity activity, final String userId, final String openId, final CommonStringCompleteListener listener) {
        Map<String, String> params = new HashMap<String, String>() {{
            put("platform", "Android");
            put("app_id", DeviceInfo.packageName);
            put("device_id", DeviceInfo.deviceId);
            // Null ids are sent as empty strings, so the map never holds a null.
            put("user_id", userId == null ? "" : userId);
            put("open_id", openId == null ? "" : openId);
        }};

        RequestSigner.sign(params, "T3RSbVdwQXlNVTJodE5Ub0JQMmVraU9mdHpscXF3VFo=");
        LoadingManager.getInstance().show(activity);
        HttpUtil.postJson(ApiConstants.getEndpointUrl("USER_DELETE"), new JSONObject(params),
                new HttpUtil.JsonCallback() {
                    @Override
                    public void onResult(final boolean ok, final JSONObject obj) {
                        onDeleteUserComplete(activity, listener, ok, obj);
                    }
                });

    }

    /**
     * Success is reported only when is_show is exactly "0". Any other value, such as "1", or a
     * missing key is reported as 68002 with "", just like a failed transport.
     */
    public static void onUserPolicyComplete(Activity activity, CommonStringCompleteListener listener, boolean ok, JSONObject obj) {
        LoadingManager.getInstance().hide(activity);
        if (ok) {
            int code = obj.optInt("errorCode", -1);
            JSONObject dataObj = obj.optJSONObject("data");
            if (code == 0 && dataObj != null) {
                Util.log(dataObj.toString());
                String isShow = dataObj.optString("is_show");
                if (isShow.equals("0")) {
                    listener.onComplete(0, isShow);
                    return;
                }
            }
        }
        Util.log("user policy api: " + obj);
        listener.onComplete(68002, "");
    }
}
