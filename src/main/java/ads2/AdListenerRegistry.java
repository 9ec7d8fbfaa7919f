package ads2;

import com.seldalia.nativesdk.interfaces.AdCompleteListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * In-process map of key → completion listener.
 *
 * Thread-safe via {@link Collections#synchronizedMap}.
 */
public final class AdListenerRegistry {

    /** Completion listeners by key. Synchronized for concurrent access. */
    public static final Map<String, AdCompleteListener> adListeners =
            Collections.synchronizedMap(new HashMap<String, AdCompleteListener>());
}
