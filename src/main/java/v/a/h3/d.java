package v.a.h3;

import kotlin.x_2;

/**
 * Every method forwards its arguments unchanged to a class in this package, keeping the generic
 * bounds the callee expects.
 */
public final class d {
    public static final <T> b<T> a(b<? extends T> source,
            kotlin.f0.c.p_2<? super T, ? super kotlin.c0.d<? super Boolean>, ?> predicate) {
        return h_2.a(source, predicate);
    }

    public static final <T> Object b(c<? super T> target, b<? extends T> source, kotlin.c0.d<? super x_2> completion) {
        return f_2.a(target, source, completion);
    }

    public static final void c(c<?> target) {
        g_2.a(target);
    }

    public static final <T> Object d(b<? extends T> source, kotlin.c0.d<? super T> completion) {
        return i_2.a(source, completion);
    }

    public static final <T> b<T> e(kotlin.f0.c.p_2<? super c<? super T>, ? super kotlin.c0.d<? super x_2>, ?> block) {
        return e.a(block);
    }
}
