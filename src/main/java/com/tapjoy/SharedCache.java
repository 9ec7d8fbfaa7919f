/*
 * Process-wide cache whose put locks on the map itself, so calls to put never interleave.
 */
package com.tapjoy;

import com.tapjoy.core.CacheMap;

public class SharedCache {
    public static final CacheMap<String, CachedValue> cache = new CacheMap<>();

    public static void put(String key, CachedValue cachedValue) {
        synchronized (cache) {
            cache.put(key, cachedValue);
        }
    }
}
