// Stand-in for tapjoy's core cache map: a plain hash map.
package com.tapjoy.core;

import java.util.HashMap;

public class CacheMap<K, V> extends HashMap<K, V> {
}
