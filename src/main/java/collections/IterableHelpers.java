/*
 * Size hints for lists built from another iterable.
 */
package collections;

import java.util.Collection;

public final class IterableHelpers {
    private IterableHelpers() {
    }

    /**
     * The size of a collection, or 10 for any other iterable whose size is unknown.
     */
    public static int sizeHint(final Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}
