package v.a;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public final class h_2 {
    /**
     * a and b forward to BuildersKt.launch, and e to withContext. In b, mask bit 1 stands for the
     * default context (empty) and bit 2 for the default start (DEFAULT).
     */
    public static final Job a(CoroutineScope receiver, CoroutineContext context, CoroutineStart mode,
            Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ?> block) {
        return BuildersKt.launch(receiver, context, mode, block);
    }

    public static Job b(CoroutineScope receiver, CoroutineContext context, CoroutineStart mode, Function2 block, int mask, Object marker) {
        return BuildersKt.launch(receiver, (mask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context,
                (mask & 2) != 0 ? CoroutineStart.DEFAULT : mode, block);
    }

    /**
     * c and d forward to BuildersKt.runBlocking and declare InterruptedException, so callers must
     * handle it. In d, mask bit 1 stands for the default context (empty).
     */
    public static final <T> T c(CoroutineContext context,
            Function2<? super CoroutineScope, ? super Continuation<? super T>, ?> block) throws InterruptedException {
        return BuildersKt.runBlocking(context, block);
    }

    public static Object d(CoroutineContext context, Function2 block, int mask, Object marker) throws InterruptedException {
        return BuildersKt.runBlocking((mask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context, block);
    }

    public static final <T> Object e(CoroutineContext context,
            Function2<? super CoroutineScope, ? super Continuation<? super T>, ?> block, Continuation<? super T> completion) {
        return BuildersKt.withContext(context, block, completion);
    }
}
