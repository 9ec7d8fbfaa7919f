package support.collection;

import java.util.HashMap;

/**
 * A small key-value map; Util.isEmpty treats an empty one as empty.
 */
public class CompactMap<K, V> extends HashMap<K, V> {
}
