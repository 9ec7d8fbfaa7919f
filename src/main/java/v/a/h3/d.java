/*
 * Static wrappers over kotlinx flow operators: dropping leading items, emitting a whole flow into
 * a collector, checking that a collector is active, awaiting the first value, and building a flow
 * from a block.
 */
package v.a.h3;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.FlowKt;

/**
 * Every method forwards its arguments unchanged to FlowKt, keeping the generic bounds the callee
 * expects.
 */
public final class d {
    public static final <T> Flow<T> a(Flow<? extends T> source,
            Function2<? super T, ? super Continuation<? super Boolean>, ?> predicate) {
        // Items are skipped while predicate returns true. From the first false onward, every item
        // passes through.
        return FlowKt.dropWhile(source, predicate);
    }

    /**
     * Suspending calls return Object because they may return the suspension marker instead of a
     * result.
     */
    public static final <T> Object b(FlowCollector<? super T> target, Flow<? extends T> source, Continuation<? super Unit> completion) {
        return FlowKt.emitAll(target, source, completion);
    }

    public static final void c(FlowCollector<?> target) {
        FlowKt.ensureActive(target);
    }

    public static final <T> Object d(Flow<? extends T> source, Continuation<? super T> completion) {
        // Throws NoSuchElementException if the flow completes without emitting.
        return FlowKt.first(source, completion);
    }

    public static final <T> Flow<T> e(Function2<? super FlowCollector<? super T>, ? super Continuation<? super Unit>, ?> block) {
        return FlowKt.flow(block);
    }
}
