/*
 * Static helpers that pass their arguments straight to List.of and List.copyOf. The private
 * constructor keeps the class from being instantiated.
 */
package lib.util.collect.common;

import java.util.Collection;
import java.util.List;

/**
 * Immutable lists, as {@link List#of} and {@link List#copyOf}: null elements are refused.
 */
public final class ListUtils {

    private ListUtils() {
    }

    @SafeVarargs
    public static <E> List<E> of(E... elements) {
        return List.of(elements);
    }

    public static <E> List<E> copyOf(Collection<? extends E> collection) {
        // List.copyOf may return the given list itself when it is already an unmodifiable list.
        return List.copyOf(collection);
    }
}
