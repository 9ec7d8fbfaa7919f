package v.a.i3;

public final class g0 {
    /**
     * Key, fallback and min/max bounds go unchanged to i0. No range check is done here.
     */
    public static final int b(String key, int fallback, int min, int max) {
        return i0.a(key, fallback, min, max);
    }

    public static final long c(String key, long fallback, long min, long max) {
        return i0.b(key, fallback, min, max);
    }

    /**
     * d and a forward to h0 rather than i0.
     */
    public static final String d(String key) {
        return h0.b(key);
    }

    public static final boolean e(String key, boolean fallback) {
        return i0.c(key, fallback);
    }

    public static int f(String key, int fallback, int min, int max, int mask, Object marker) {
        return i0.d(key, fallback, min, max, mask, marker);
    }

    public static final int a() {
        return h0.a();
    }

    public static long g(String key, long fallback, long min, long max, int mask, Object marker) {
        return i0.e(key, fallback, min, max, mask, marker);
    }
}
