/*
 * Static wrappers over kotlinx job helpers: making a completable job with an optional parent,
 * cancelling a context's job, tying a Future's cancellation or a handle's disposal to a job, and
 * checking whether a job is still active.
 */
package v.a;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Every method only forwards its arguments unchanged to JobKt. No checks or state are kept
 * here.
 */
public final class f2 {
    /**
     * The new job is a child of target. A null target gives a root job.
     */
    public static final CompletableJob a(Job target) {
        return JobKt.Job(target);
    }

    /**
     * Bit 1 of mask stands for the default parent, null.
     */
    public static CompletableJob b(Job target, int mask, Object marker) {
        // For example, mask 1 ignores target and gives a root job, while mask 0 uses target as the
        // parent. marker is unused.
        return JobKt.Job((mask & 1) != 0 ? null : target);
    }

    public static final void c(CoroutineContext context, CancellationException cause) {
        JobKt.cancel(context, cause);
    }

    public static final void d(CancellableContinuation<?> target, Future<?> future) {
        JobKt.cancelFutureOnCancellation(target, future);
    }

    public static final DisposableHandle e(Job target, DisposableHandle handle) {
        return JobKt.disposeOnCompletion(target, handle);
    }

    public static final void f(CoroutineContext context) {
        // Throws CancellationException if the context's job is no longer active.
        JobKt.ensureActive(context);
    }

    public static final void g(Job target) {
        JobKt.ensureActive(target);
    }
}
