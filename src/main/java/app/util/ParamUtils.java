package app.util;

import com.seldalia.nativesdk.utils.Util;

import java.util.HashMap;
import java.util.Map;

public final class ParamUtils {
    public static int getInt(Map<String, Object> d, String key, int defaultValue) {
        if (d != null) {
            Object valueObj = d.get(key);
            if (valueObj != null) {
                return Util.safeInt(valueObj.toString(), defaultValue);
            }
        }

        return defaultValue;
    }

    public static String getName(Map<String, Object> d) {
        if (d != null) {
            Object valueObj = d.get("name");
            if (valueObj != null) {
                return valueObj.toString();
            }
        }

        return null;
    }

    public static boolean getRetryOnConnectionFailure(Map<String, Object> d) {
        boolean value = false;
        if (d != null) {
            Object valueObj = d.get("retryOnConnectionFailure");
            if (valueObj != null) {
                try {
                    value = Boolean.parseBoolean(valueObj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return value;
    }
}
