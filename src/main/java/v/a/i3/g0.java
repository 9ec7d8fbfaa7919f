package v.a.i3;

import kotlinx.coroutines.internal.SystemPropsKt;

public final class g0 {
    /**
     * Key, fallback and min/max bounds go unchanged to SystemPropsKt. No range check is done here.
     */
    public static final int b(String key, int fallback, int min, int max) {
        return SystemPropsKt.systemProp(key, fallback, min, max);
    }

    public static final long c(String key, long fallback, long min, long max) {
        return SystemPropsKt.systemProp(key, fallback, min, max);
    }

    /**
     * d reads the property as it is; a is the processor count.
     */
    public static final String d(String key) {
        return SystemPropsKt.systemProp(key);
    }

    public static final boolean e(String key, boolean fallback) {
        return SystemPropsKt.systemProp(key, fallback);
    }

    /**
     * Mask bit 4 stands for the default min (1) and bit 8 for the default max (Integer.MAX_VALUE).
     */
    public static int f(String key, int fallback, int min, int max, int mask, Object marker) {
        return SystemPropsKt.systemProp(key, fallback, (mask & 4) != 0 ? 1 : min, (mask & 8) != 0 ? Integer.MAX_VALUE : max);
    }

    public static final int a() {
        return SystemPropsKt.getAVAILABLE_PROCESSORS();
    }

    /**
     * Mask bit 4 stands for the default min (1) and bit 8 for the default max (Long.MAX_VALUE).
     */
    public static long g(String key, long fallback, long min, long max, int mask, Object marker) {
        return SystemPropsKt.systemProp(key, fallback, (mask & 4) != 0 ? 1 : min, (mask & 8) != 0 ? Long.MAX_VALUE : max);
    }
}
