/*
 * Closes a stream after a failure without hiding that failure.
 */
package io;

import java.io.Closeable;

public final class CloseHelper {
    private CloseHelper() {
    }

    /**
     * Closes the stream; an error from close is added to the cause as suppressed instead of
     * replacing it.
     */
    public static void closeFinally(final Closeable closeable, final Throwable cause) {
        try {
            closeable.close();
        } catch (final Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
