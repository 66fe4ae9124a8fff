/*
 * The lines of a string, split at \n, \r\n or \r. The separators are not part of the lines, and
 * text after the last separator, even when empty, is the last line: "\nA\n  " gives "", "A", "  ".
 */
package text;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class LineIterator implements Iterator<String> {
    private final String text;
    /** Where the next line starts, or -1 once the last line is returned. */
    private int start;

    public LineIterator(final String text) {
        this.text = text;
    }

    @Override
    public boolean hasNext() {
        return start >= 0;
    }

    @Override
    public String next() {
        if (start < 0) {
            throw new NoSuchElementException();
        }
        int end = start;
        while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
            end++;
        }
        final String line = text.substring(start, end);
        if (end == text.length()) {
            start = -1;
        } else {
            start = end + (text.startsWith("\r\n", end) ? 2 : 1);
        }
        return line;
    }
}
