/*
 * Builds full request URLs from short endpoint names, choosing between two base hosts that can be
 * replaced once from app string resources. Paths under /user-center go to the user host and all
 * other paths go to the API host. The hosts are plain static fields, so getEndpointUrl also works
 * before initHosts and then uses the built-in defaults.
 */
package remote;

import android.content.Context;
import android.text.TextUtils;

import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.utils.Util;

import java.util.HashMap;
import java.util.Locale;

public final class ApiConstants {

    public static final HashMap<String, String> endpointPaths = new HashMap<String, String>() {{
        put("ORDER_SYNC", "/order/sync");
        put("ORDER_CONSUME", "/order/consume");
        put("ORDER_COUNT", "/order/count");
        put("VERSION", "/version");
        put("PLAYER_REDEEM", "/player/redeem");
        put("CROSSING", "/crossing");
        put("TIME", "/time");
        // user-center endpoints
        put("USER_INDEX",  "/user-center/index");
        put("USER_POLICY", "/user-center/policy");
        put("USER_DELETE", "/user-center/delete");
        put("USER_TOKEN",  "/user-center/token");
        put("USER_IDFA",   "/user-center/idfa");
        put("USER_URL",    "/user-center/url");
    }};

    public static String apiHost = "https://api.gamesdk.example";
    public static String userHost = "https://user.gamesdk.example";
    public static boolean initialized = false;

    /**
     * Matching ignores case because the name is upper-cased with Locale.ROOT first, e.g.
     * "crossing" becomes "CROSSING" and then apiHost + "/crossing". An unknown name returns the
     * empty string, not null.
     */
    public static String getEndpointUrl(String endpointName) {
        String url = "";
        String key = endpointName.toUpperCase(Locale.ROOT);
        if (endpointPaths.containsKey(key)) {
            String path = endpointPaths.get(key);
            if (path != null) {
                String baseUrl = path.startsWith("/user-center") ? userHost : apiHost;
                url = baseUrl + path;
            }
        }
        return url;
    }

    /**
     * Synchronized and guarded by initialized, so only the first call reads resources; later calls
     * return at once, even with a different context.
     */
    public static synchronized void initHosts(Context context) {
        if (initialized) return;

        // configure api host override
        String host = context.getString(R.string.pp_api_v3_host);
        // A resource value is used only when it begins with "http"; an empty or other value keeps
        // the current host.
        if (TextUtils.isEmpty(host) || !host.startsWith("http"))
            host = null;
        else
            Util.log("api host override: " + host);
        if (null != host) apiHost = host;

        // configure user host override
        String userHostOverride = context.getString(R.string.pp_api_user_host);
        if (TextUtils.isEmpty(userHostOverride) || !userHostOverride.startsWith("http"))
            userHostOverride = null;
        else
            Util.log("api host override: " + userHostOverride);
        if (null != userHostOverride) userHost = userHostOverride;

        initialized = true;
        Util.log("PPApiConstants init.");
    }
}
