/*
 * Sends a redeem code for a user to RedeemManager and turns its reply into a (code, JSON) result,
 * either directly through redeemCode or through an input dialog. Every JSON result carries a
 * message field, and success adds uid and any granted data list. In the dialog, failures are shown
 * inside it and the dialog stays open, so the caller's listener is called only on success or
 * cancel.
 */
package remote;

import android.app.Activity;
import android.text.TextUtils;

import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.interfaces.CommonJsonCompleteListener;
import com.seldalia.nativesdk.utils.Util;

import dialog.InputDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.platform.RedeemManager;

public final class RedeemHelper {

    public static void redeemCode(Activity activity, String uid, String code,
                                  CommonJsonCompleteListener listener) {
        // An empty or null code fails at once with 68004, and no request is sent.
        if (TextUtils.isEmpty(code)) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("message", "Redeem code is required");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onComplete(68004, jo);
            return;
        }

        RedeemManager.redeemCode(activity, uid, code,
                (ok, result) -> onRedeemResult(uid, listener, ok, result));
    }

    public static void showRedeemDialog(final Activity activity, String uid,
                                              final CommonJsonCompleteListener listener) {
        final InputDialog dialog = new InputDialog(activity);
        dialog.icon =
                Util.getAppIcon(activity);
        dialog.title = activity.getString(R.string.pp_redeem_title);
        dialog.hint = activity.getString(R.string.pp_redeem_hint);
        dialog.text = "";

        String buttonText = activity.getString(R.string.pp_redeem_yes);

        InputDialog.ConfirmListener onConfirm = input -> {
            // The input is trimmed first, so a code made only of spaces shows the tips error
            // instead of being sent.
            String code = input.trim();
            if (TextUtils.isEmpty(code)) {
                dialog.showError(activity.getString(R.string.pp_redeem_tips));
            } else {
                // On success the listener is called before the dialog is dismissed. On failure the
                // server message, or a generic text when data is null, is shown and the user can
                // try again.
                redeemCode(activity, uid, code, (resultCode, data) -> {
                    if (resultCode == 0) {
                        listener.onComplete(resultCode, data);
                        dialog.dismiss();
                    } else {
                        String errMsg = activity.getString(R.string.pp_unknown_error);
                        if (data != null) errMsg = data.optString("message", errMsg);
                        dialog.showError(errMsg);
                    }
                });
            }
        };

        if (buttonText != null) dialog.confirmText = buttonText;
        dialog.confirmListener = onConfirm;

        buttonText = activity.getString(R.string.pp_redeem_cancel);

        // The typed text is passed along, but the cancel result does not include it.
        InputDialog.CancelListener onCancel = input -> onRedeemCancelled(dialog, listener, activity, input);

        if (buttonText != null) dialog.cancelText = buttonText;
        dialog.cancelListener = onCancel;

        dialog.show();
    }

    public static void onRedeemResult(String uid,
                                       CommonJsonCompleteListener listener,
                                       boolean ok, JSONObject result) {
        // A missing errorCode counts as 68001, and success needs both a transport success and
        // errorCode 0. For example, ok with errorCode 2 reports 2 with errorMessage, and a failed
        // transport without errorCode reports 68001 with "Failed to connect to server.".
        int code = result.optInt("errorCode", 68001);
        if (ok && code == 0) {
            JSONObject reply = new JSONObject();
            try {
                // Example: {errorCode:0, data:{data:[...]}} gives {message:"success", uid,
                // data:[...]}.
                JSONObject jo = result.optJSONObject("data");
                JSONArray dataList =
                        jo != null ? jo.optJSONArray("data") : null;
                reply.put("message", "success");
                reply.put("uid", uid);
                // dataList comes from data.data. When it is null, put removes the key, so the
                // reply carries only message and uid.
                reply.put("data", dataList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onComplete(0, reply);
        } else {
            String message = result.optString("errorMessage", "Failed to connect to server.");
            JSONObject jo = new JSONObject();
            try {
                jo.put("message", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onComplete(code, jo);
        }
    }

    public static void onRedeemCancelled(InputDialog dialog, CommonJsonCompleteListener listener, Activity activity, String code) {
        dialog.dismiss();
        String message = activity.getString(R.string.pp_redeem_cancel_msg);
        JSONObject jo = new JSONObject();
        try {
            jo.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Cancel always dismisses the dialog first and reports 68005 with the localized cancel
        // message.
        listener.onComplete(68005, jo);
    }
}
