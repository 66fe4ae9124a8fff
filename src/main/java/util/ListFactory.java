/*
 * Makes small immutable lists.
 */
package util;

import java.util.Collections;
import java.util.List;

public final class ListFactory {
    private ListFactory() {
    }

    public static <T> List<T> singleton(final T item) {
        // The list holds exactly one item; adding or removing throws
        // UnsupportedOperationException.
        return Collections.singletonList(item);
    }
}
