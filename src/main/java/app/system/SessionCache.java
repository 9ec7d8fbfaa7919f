/*
 * Lazily created shared holder of this session's extra user fields, kept in a public mutable map.
 */
package app.system;

import android.app.Activity;

import java.util.Map;

/**
 * Extra user fields of this session, sent with the user index call as user_ext. Null until
 * something sets them, and then user_ext is sent as "".
 */
public final class SessionCache {

    private static volatile SessionCache instance;

    /**
     * Public and unsynchronized: callers write it directly, and getExtra returns this same map,
     * not a copy.
     */
    public Map<String, Object> extra;

    public static SessionCache getInstance(Activity activity) {
        if (instance == null) {
            synchronized (SessionCache.class) {
                if (instance == null) {
                    instance = new SessionCache();
                }
            }
        }
        return instance;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }
}
