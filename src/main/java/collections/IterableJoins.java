/*
 * Joins the items of an iterable into an appendable.
 */
package collections;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Function;

public final class IterableJoins {
    private IterableJoins() {
    }

    /**
     * Appends prefix, the items separated by separator, then postfix, and returns the buffer. Every
     * item is written, so truncated is never appended; transform, when given, turns each item into
     * its text, else the item's own string is used.
     */
    public static <A extends Appendable> A joinTo(final Iterable<?> items, final A buffer, final CharSequence separator,
            final CharSequence prefix, final CharSequence postfix, final CharSequence truncated,
            final Function<Object, CharSequence> transform) {
        try {
            buffer.append(prefix);
            boolean first = true;
            for (final Object item : items) {
                if (!first) {
                    buffer.append(separator);
                }
                first = false;
                buffer.append(transform != null ? transform.apply(item) : String.valueOf(item));
            }
            buffer.append(postfix);
            return buffer;
        } catch (final IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
