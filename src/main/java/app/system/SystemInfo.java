/*
 * Reads device, build and screen details once, in the constructor, into a map whose key order
 * follows insertion.
 */
package app.system;

import android.app.Activity;
import android.os.Build;

import com.seldalia.nativesdk.lib.DeviceInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import app.util.ScreenUtils;
import metrics.ScreenMetrics;

/**
 * Device and app details sent to the support page with its base fields, read once and shared
 * (created under LOCK).
 */
public final class SystemInfo {

    /**
     * Shared lock object; instance is a plain static field, so code that reads or writes it relies
     * on LOCK for visibility.
     */
    public static final Object LOCK = new Object();
    public static SystemInfo instance;

    /**
     * LinkedHashMap keeps keys in the order they are put, so anything built from it lists them
     * that way.
     */
    public final Map<String, Object> metadata = new LinkedHashMap<>();

    public SystemInfo(Activity activity) {
        metadata.put("deviceId", DeviceInfo.deviceId);
        metadata.put("packageName", DeviceInfo.packageName);
        metadata.put("versionCode", DeviceInfo.versionCode);
        metadata.put("osVersion", DeviceInfo.getOsRelease());
        metadata.put("apiLevel", Build.VERSION.SDK_INT);
        metadata.put("manufacturer", Build.MANUFACTURER);
        metadata.put("model", Build.MODEL);
        metadata.put("language", DeviceInfo.languageTag);
        metadata.put("country", DeviceInfo.country);
        ScreenMetrics screen = ScreenUtils.getScreenMetrics(activity);
        // Screen size is sent as one string: width 1080 and height 2340 give "1080x2340".
        metadata.put("screen", screen.width + "x" + screen.height);
    }
}
