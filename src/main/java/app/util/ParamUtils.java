/*
 * Reads typed values from a loosely typed parameter map by converting each value through toString.
 * A null map, missing key or null value yields the given default, null for the name, or false for
 * the retry flag.
 */
package app.util;

import com.seldalia.nativesdk.utils.Util;

import java.util.HashMap;
import java.util.Map;

public final class ParamUtils {
    public static int getInt(Map<String, Object> map, String key, int defaultValue) {
        if (map != null) {
            Object valueObj = map.get(key);
            if (valueObj != null) {
                // An Integer 12 and a String "12" both reach safeInt as "12", with the default
                // passed along.
                return Util.safeInt(valueObj.toString(), defaultValue);
            }
        }

        return defaultValue;
    }

    public static String getName(Map<String, Object> map) {
        if (map != null) {
            Object valueObj = map.get("name");
            if (valueObj != null) {
                return valueObj.toString();
            }
        }

        return null;
    }

    public static boolean getRetryOnConnectionFailure(Map<String, Object> map) {
        boolean value = false;
        if (map != null) {
            Object valueObj = map.get("retryOnConnectionFailure");
            if (valueObj != null) {
                try {
                    // parseBoolean returns true only for "true" ignoring case, so "yes" or "1"
                    // give false.
                    value = Boolean.parseBoolean(valueObj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return value;
    }
}
