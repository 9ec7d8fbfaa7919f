package v.a;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

/**
 * Every method only forwards its arguments unchanged to h2 or g2. No checks or state are kept
 * here.
 */
public final class f2 {
    public static final z_2 a(b2 target) {
        return h2.a(target);
    }

    /**
     * mask and marker pass through as given.
     */
    public static z_2 b(b2 target, int mask, Object marker) {
        return h2.b(target, mask, marker);
    }

    public static final void c(kotlin.c0.g_2 context, CancellationException cause) {
        h2.c(context, cause);
    }

    public static final void d(n_2<?> target, Future<?> future) {
        g2.a(target, future);
    }

    public static final h1 e(b2 target, h1 handle) {
        return h2.d(target, handle);
    }

    public static final void f(kotlin.c0.g_2 context) {
        h2.e(context);
    }

    public static final void g(b2 target) {
        h2.f(target);
    }
}
