/*
 * Builds the string map of request fields for consuming one purchase, filled once in the
 * constructor.
 */
package app.platform;

import com.seldalia.nativesdk.lib.DeviceInfo;
import com.seldalia.nativesdk.utils.Util;

import java.util.HashMap;

public final class OrderConsumeParams extends HashMap<String, String> {

    public OrderConsumeParams(String purchaseToken) {
        put("platform", "Android");
        // DeviceInfo.packageName is read at construction, so whatever value it holds then is sent.
        put("package_name", DeviceInfo.packageName);
        put("purchase_token", purchaseToken);
        // Taken at construction, so each retry sends a new consume_time.
        put("consume_time", Util.timestamp() + "");
    }
}
