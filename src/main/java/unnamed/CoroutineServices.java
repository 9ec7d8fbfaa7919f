/*
 * Gives kotlinx coroutines its Android services as fixed one-element iterators: an
 * AndroidExceptionPreHandler and an AndroidDispatcherFactory. Any failure while creating either
 * one is rethrown as the ServiceConfigurationError that a ServiceLoader lookup would raise.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.android.AndroidDispatcherFactory;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.internal.MainDispatcherFactory;

public final class CoroutineServices {
    public static Iterator exceptionHandlers() {
        try {
            List exceptionHandlers = Arrays.asList(new CoroutineExceptionHandler[] {new AndroidExceptionPreHandler()});
            Iterator iterator = exceptionHandlers.iterator();
            return iterator;
        } catch (Throwable t) {
            // The original throwable is kept as the cause.
            throw new ServiceConfigurationError(t.getMessage(), t);
        }
    }

    public static Iterator dispatcherFactories() {
        try {
            List factories = Arrays.asList(new MainDispatcherFactory[] {new AndroidDispatcherFactory()});
            Iterator iterator = factories.iterator();
            return iterator;
        } catch (Throwable t) {
            throw new ServiceConfigurationError(t.getMessage(), t);
        }
    }
}
