package v.a;

public final class h_2 {
    /**
     * a and b forward to j_2, and e does too. mask and marker in b are passed through unchanged.
     */
    public static final b2 a(p0 receiver, kotlin.c0.g_2 context, r0 mode,
            kotlin.f0.c.p_2<? super p0, ? super kotlin.c0.d<? super kotlin.x_2>, ?> block) {
        return j_2.a(receiver, context, mode, block);
    }

    public static b2 b(p0 receiver, kotlin.c0.g_2 context, r0 mode, kotlin.f0.c.p_2 block, int mask, Object marker) {
        return j_2.b(receiver, context, mode, block, mask, marker);
    }

    /**
     * c and d forward to i_2 and declare InterruptedException, so callers must handle it.
     */
    public static final <T> T c(kotlin.c0.g_2 context,
            kotlin.f0.c.p_2<? super p0, ? super kotlin.c0.d<? super T>, ?> block) throws InterruptedException {
        return i_2.a(context, block);
    }

    public static Object d(kotlin.c0.g_2 context, kotlin.f0.c.p_2 block, int mask, Object marker) throws InterruptedException {
        return i_2.b(context, block, mask, marker);
    }

    public static final <T> Object e(kotlin.c0.g_2 context,
            kotlin.f0.c.p_2<? super p0, ? super kotlin.c0.d<? super T>, ?> block, kotlin.c0.d<? super T> completion) {
        return j_2.c(context, block, completion);
    }
}
