/*
 * Keeps a process-wide static snapshot of app and device facts, left as empty strings or "0" until
 * initDeviceInfo(Activity) fills most of them and initLocale(Context) fills the language fields.
 * The device id comes from shared preferences first, then from the system ANDROID_ID with an
 * optional stored suffix, and finally from a generated id that is persisted. initDeviceInfo also
 * records the version name and code, the country and a colon-formatted SHA-1 of the first signing
 * certificate. The two storage helpers report space on the data partition.
 */
package com.seldalia.nativesdk.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.seldalia.nativesdk.utils.Util;

import java.util.UUID;

public final class DeviceInfo {
    public static String appName = "";
    public static String packageName = "";
    public static String deviceId = "";
    public static String appVersionName = "";
    /**
     * Held as a string; it stays "0" until initDeviceInfo runs or when the package lookup fails.
     */
    public static String versionCode = String.valueOf(0);
    public static String signatureHash = "";
    public static String country = "";
    //locales
    public static String languageCode = "";
    public static String languageTag = "";
    /**
     * Nothing in this class assigns sdkState, so it keeps its default of 0 unless other code sets
     * it.
     */
    public static int sdkState;

    /**
     * Returns 0 when the space query throws SecurityException, so 0 can mean either a full
     * partition or a failed read.
     */
    public static long availableDataBytes() {
        long byteNum = 0;
        try {
            byteNum = Environment.getDataDirectory().getUsableSpace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return byteNum;
    }

    public static long totalDataBytes() {
        long byteNum = 0;
        try {
            byteNum = Environment.getDataDirectory().getTotalSpace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return byteNum;
    }

    /**
     * Call this before reading the static fields. Each call overwrites them.
     */
    public static void initDeviceInfo(Activity activity) {
        appName = Util.getAppName(activity);
        packageName = activity.getApplication().getPackageName();
        // A stored RANDOM_DEVICE_ID wins, and it is written only on a run where ANDROID_ID was
        // empty, so such a device keeps its generated id on later runs.
        String id = AppPrefs.getPrefs(activity).getString("RANDOM_DEVICE_ID", null);
        if (TextUtils.isEmpty(id)) {
            // Caching ANDROID_ID under PP_ANDROID_ID makes later runs use the first value seen
            // rather than re-reading Settings.
            id = AppPrefs.getPrefs(activity).getString("PP_ANDROID_ID", null);
            if (TextUtils.isEmpty(id)) {
                id = Settings.Secure.getString(activity.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (!TextUtils.isEmpty(id)) {
                    AppPrefs.getPrefs(activity).edit().putString("PP_ANDROID_ID", id).apply();
                }
            }

            if (!TextUtils.isEmpty(id)) {
                // PP_RANDOM_SERIAL_12 is only read here, and when present it is appended directly,
                // so "abc" plus "XYZ" gives "abcXYZ".
                String randomSerial = AppPrefs.getPrefs(activity).getString("PP_RANDOM_SERIAL_12", null);
                if (!TextUtils.isEmpty(randomSerial)) {
                    id += randomSerial;
                }
            } else {
                //when android_id is empty
                id = AppPrefs.getPrefs(activity).getString("RANDOM_DEVICE_ID", null);
                if (TextUtils.isEmpty(id)) {
                    // The result is "PP-" plus an uppercase 36-character UUID, 39 characters in
                    // all. It is saved so the id stays the same across launches.
                    id = "PP-".concat(UUID.randomUUID().toString().toUpperCase());
                    AppPrefs.getPrefs(activity).edit().putString("RANDOM_DEVICE_ID", id).apply();
                }
            }
        }
        deviceId = id;
        String versionName = "";
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        appVersionName = versionName;

        long vCode = 0;
        try {
            PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // getLongVersionCode, used from API 28 on, also carries the major version bits. Older
            // releases read the int versionCode.
            vCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pinfo.getLongVersionCode() : pinfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        versionCode = String.valueOf(vCode);

        // Only initLocale sets languageCode and languageTag.
        country = Util.getCountry(activity);

        PackageManager pm = activity.getPackageManager();
        Signature[] signatures = null;
        String packageName = activity.getPackageName();
        try {
            // The comparison is strictly greater than P, so API 28 itself takes the GET_SIGNATURES
            // branch.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                SigningInfo signingInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)
                        .signingInfo;
                signatures = signingInfo.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        byte[] sig = null;
        // Only the first signer is hashed, and sig stays null when the lookup failed or returned
        // no signers.
        if (signatures != null && signatures.length > 0) {
            sig = signatures[0].toByteArray();
        }
        String hashStr = Util.sha1(sig).toUpperCase();
        signatureHash = Util.splitInsert(hashStr, 2, ":");
    }

    /**
     * Reads both values from ctx on each call, so calling it again after a locale change refreshes
     * languageCode and languageTag.
     */
    public static void initLocale(Context ctx) {
        languageCode = Util.getLangCode(ctx);
        languageTag = Util.getLanguageTag(ctx);
    }

    public static String getOsRelease() {
        return Build.VERSION.RELEASE;
    }
}
