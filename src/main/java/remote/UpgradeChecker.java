/*
 * Decides whether the running app is older than the version the server reports, and returns that
 * as a result code plus a JSON of the current and offered versions. An upgrade is due only when
 * the remote code is positive, the local code is positive, the remote code is larger, and the type
 * is not 0; type 2 marks the upgrade as forced. checkUpgrade returns the answer directly, while
 * checkUpgradeWithFallback shows a dialog when an upgrade is due. Both fall back to
 * SdkInitHelper.initWithCallback when the version request fails.
 */
package remote;

import android.app.Activity;
import android.text.TextUtils;

import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.interfaces.CommonJsonCompleteListener;
import com.seldalia.nativesdk.lib.DeviceInfo;
import com.seldalia.nativesdk.lib.DialogManager;
import com.seldalia.nativesdk.utils.Util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.platform.SdkInitHelper;

import app.version.AppVersionModel;

/**
 * Turns version info from the version request or from the init fallback into the upgrade JSON
 * and the result codes used by the checks below.
 */
public final class UpgradeChecker {

    /**
     * Example: remote code 12 with type 2 and local code 10 gives upgrade 1 and upgrade_force 1.
     * Remote code 9 with type 2 gives upgrade 0, but upgrade_force is still 1. A null version
     * gives zeros and an empty upgrade name.
     */
    public static JSONObject toUpgradeJson(AppVersionModel version) {
        int upgrade = 0;
        int upgradeForce = 0;
        int remoteCode = version != null ? version.code : 0;

        if (remoteCode > 0) {
            int currentVersion = Util.safeInt(
                    DeviceInfo.versionCode, 0);
            upgrade = remoteCode > 0 && currentVersion > 0 && remoteCode > currentVersion && version.type != 0 ? 1 : 0;
            upgradeForce = version.type == 2 ? 1 : 0;
        }

        JSONObject jo = new JSONObject();
        try {
            jo.put("upgrade", upgrade);
            jo.put("upgrade_force", upgradeForce);
            jo.put("current_version_name", DeviceInfo.appVersionName);
            jo.put("current_version_code", Integer.parseInt(DeviceInfo.versionCode));
            jo.put("upgrade_version_name", version != null ? version.name : "");
            jo.put("upgrade_version_code", version != null ? version.code : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * @param activity host activity
     * @param listener receives (code, json): code 0 when version info was found, 68011 when there is none,
     *                 68010 when it could not be loaded
     */
    public static void checkUpgrade(Activity activity, final CommonJsonCompleteListener listener) {
        // The reply goes to handleUpgradeResponse. In its init fallback, code 0 means init
        // succeeded, even if init carried no version.
        SdkInitHelper.fetchVersionInfo(activity, (ok, result) ->
                handleUpgradeResponse(listener, activity, ok, result));
    }

    /**
     * 升级检查专用：失败时回退到 init 获取版本信息，而不报"获取失败"。
     */
    public static void checkUpgradeWithFallback(Activity activity,
                                                 final CommonJsonCompleteListener upgradeListener,
                                                 final CommonJsonCompleteListener upgradeCallback) {
        // The reply goes to onUpgradeServerResult. upgradeListener hears only the dialog's update
        // choice, and upgradeCallback hears every other outcome.
        SdkInitHelper.fetchVersionInfo(activity, (ok, result) ->
                onUpgradeServerResult(activity, upgradeListener, upgradeCallback, ok, result));
    }

    public static void onUpgradeInfoLoaded(Activity activity,
                                             CommonJsonCompleteListener upgradeListener,
                                             CommonJsonCompleteListener upgradeCallback,
                                             int code, Map map) {
        // Only code 0 from init builds a version; any other code reports 68011 with the zeroed
        // JSON from toUpgradeJson(null).
        AppVersionModel resultVersion = code == 0 ? new AppVersionModel(map) : null;

        int resultCode = 68011;
        if (resultVersion != null) {
            int currentVersion = Util.safeInt(DeviceInfo.versionCode, 0);
            boolean needUpgrade = resultVersion.code > 0 && currentVersion > 0
                    && resultVersion.code > currentVersion && resultVersion.type != 0;

            if (needUpgrade) {
                showUpgradeDialog(activity, resultVersion, upgradeListener, upgradeCallback);
                return;
            } else {
                // 68012 means a version was found but is not newer or has type 0; 68014 means its
                // code is 0 or below.
                resultCode = resultVersion.code > 0 ? 68012 : 68014;
            }
        }
        upgradeCallback.onComplete(resultCode, toUpgradeJson(resultVersion));
    }

    public static void onUpgradeServerResult(Activity activity,
                                               CommonJsonCompleteListener upgradeListener,
                                               CommonJsonCompleteListener upgradeCallback,
                                               boolean ok, JSONObject result) {
        if (ok) {
            JSONObject data = result.optJSONObject("data");
            AppVersionModel resultVersion = new AppVersionModel(data);

            // optJSONObject gives null when data is missing, and that null is passed to
            // AppVersionModel as is. The same test as in onUpgradeInfoLoaded then chooses between
            // the dialog and 68012 or 68014.
            int currentVersion = Util.safeInt(DeviceInfo.versionCode, 0);
            boolean needUpgrade = resultVersion.code > 0 && currentVersion > 0
                    && resultVersion.code > currentVersion && resultVersion.type != 0;

            if (needUpgrade) {
                showUpgradeDialog(activity, resultVersion, upgradeListener, upgradeCallback);
            } else {
                int resultCode = resultVersion.code > 0 ? 68012 : 68014;
                upgradeCallback.onComplete(resultCode, toUpgradeJson(resultVersion));
            }
        } else {
            // 请求失败时，通过 initWithCallback 获取版本信息再走升级流程。
            SdkInitHelper.initWithCallback(activity, (initCode, initMap) ->
                    onUpgradeInfoLoaded(activity, upgradeListener, upgradeCallback, initCode, initMap));
        }
    }

    public static void showUpgradeDialog(Activity activity,
                                          AppVersionModel resultVersion,
                                          CommonJsonCompleteListener upgradeListener,
                                          CommonJsonCompleteListener upgradeCallback) {
        // Type 2 makes the dialog forced: the forced message text is used, and the middle button
        // gets the literal text "gone" instead of the later label.
        boolean isForceUpgrade = resultVersion.type == 2;

        // Example: "\n\n<current label>: 1.2 (10)\n<upgrade label>: 1.3 (12)", with both labels
        // taken from resources and "-" in place of an empty upgrade name.
        String versionInfo = String.format("\n\n%s: %s (%s)\n%s: %s (%s)",
                activity.getString(R.string.pp_current_version),
                DeviceInfo.appVersionName, DeviceInfo.versionCode,
                activity.getString(R.string.pp_upgrade_version),
                TextUtils.isEmpty(resultVersion.name) ? "-" : resultVersion.name, resultVersion.code);

        String title = activity.getString(R.string.pp_new_version_title);
        String message = activity.getString(isForceUpgrade
                ? R.string.pp_new_version_msg_force
                : R.string.pp_new_version_msg);
        if (!TextUtils.isEmpty(versionInfo)) {
            message += versionInfo.replace("%", "%%");
        }
        // message is used as a format string after the version lines are appended. Its %s gets
        // ":\n\n" plus the app name; a % in the appended names was doubled, so it stays a %.
        message = String.format(message, String.format(":\n\n%s", DeviceInfo.appName));

        String yesText = activity.getString(R.string.pp_version_button_update);
        String middleText = isForceUpgrade ? "gone" : activity.getString(R.string.pp_version_button_later);
        JSONObject json = toUpgradeJson(resultVersion);

        // Update reports 0 to upgradeListener and the middle button reports 68013 to
        // upgradeCallback, each with the same JSON built before the dialog opened.
        DialogManager.getInstance().showSimpleDialog(activity, title, message,
                yesText, () -> upgradeListener.onComplete(0, json),
                middleText, () -> upgradeCallback.onComplete(68013, json));
    }

    /**
     * Unlike the dialog path, this method reads the raw reply itself and accepts type as either
     * text or a number.
     */
    public static void handleUpgradeResponse(final CommonJsonCompleteListener listener,
                                               Activity activity, boolean ok, JSONObject result) {
        int resultCode;

        if (ok) {
            JSONObject data = result.optJSONObject("data");

            int upgrade = 0, upgradeForce = 0;
            String versionName = "";
            int versionCode = 0, type = 1;

            if (data != null) {
                versionCode = data.optInt("code", 0);
                versionName = data.optString("name", "");
                String typeText = data.optString("type");
                // Type text is matched ignoring case: force gives 2, tips gives 1 and pass gives
                // 0. Any other text or a number goes through optInt with 1 as the default, e.g.
                // "3" gives 3 and "abc" gives 1.
                if (typeText.equalsIgnoreCase("force")) {
                    type = 2;
                } else if (typeText.equalsIgnoreCase("tips")) {
                    type = 1;
                } else if (typeText.equalsIgnoreCase("pass")) {
                    type = 0;
                } else {
                    type = data.optInt("type", 1);
                }
            }

            // A positive code gives 0 even when no upgrade is due, and the upgrade field tells the
            // two cases apart. Null data leaves the code at 0 and gives 68011.
            resultCode = versionCode > 0 ? 0 : 68011;

            if (versionCode > 0) {
                int currentVersion = Util.safeInt(DeviceInfo.versionCode, 0);
                // Same rule as toUpgradeJson, so a type 2 entry that is not newer still sets
                // upgrade_force to 1.
                upgrade = versionCode > 0 && currentVersion > 0 && versionCode > currentVersion && type != 0 ? 1 : 0;
                upgradeForce = type == 2 ? 1 : 0;
            }

            JSONObject jo = new JSONObject();
            try {
                jo.put("upgrade", upgrade);
                jo.put("upgrade_force", upgradeForce);
                jo.put("current_version_name", DeviceInfo.appVersionName);
                jo.put("current_version_code", Integer.parseInt(DeviceInfo.versionCode));
                jo.put("upgrade_version_name", versionName);
                jo.put("upgrade_version_code", versionCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onComplete(resultCode, jo);
        } else {
            // On a failed request, init is asked instead: code 0 comes with its version, and any
            // other code gives 68010 with a zeroed JSON.
            SdkInitHelper.initWithCallback(activity, (initCode, initMap) -> {
                AppVersionModel version = initCode == 0 ? new AppVersionModel(initMap) : null;
                listener.onComplete(initCode == 0 ? 0 : 68010, toUpgradeJson(version));
            });
        }
    }
}
