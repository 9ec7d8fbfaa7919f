/*
 * Adds a random-plus-timestamp nonce to the map, then a token that is the MD5 of the sorted
 * entries (nonce included) joined with the decoded secret. The map is changed in place.
 */
package app.util;

import com.seldalia.nativesdk.utils.Util;

import java.util.Map;

public final class RequestSigner {
    public static void sign(Map<String, String> map, String secret) {
        String nonce = String.format("%s.%s", Util.randString(20), Util.timestamp());
        map.put("nonce", nonce);
        String token = Util.md5(Util.sortKeyValue(map) + Util.base64Decode(secret));
        map.put("token", token);
    }
}
