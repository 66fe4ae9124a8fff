/*
 * String helpers shared by the activity and the download code. Whitespace here is any character
 * that Character.isWhitespace or Character.isSpaceChar accepts, so a no-break space counts too.
 */
package text;

import java.util.ArrayList;
import java.util.List;

public final class StringTools {
    private StringTools() {
    }

    public static boolean isBlank(final CharSequence s) {
        return trim(s).length() == 0;
    }

    /**
     * The index of c at or after from, or -1.
     */
    public static int indexOf(final String s, final char c, final int from) {
        return s.indexOf(c, from);
    }

    /**
     * The parts of s between any of the delimiters, empty parts included.
     */
    public static List<String> split(final String s, final char[] delimiters) {
        final List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            for (final char delimiter : delimiters) {
                if (s.charAt(i) == delimiter) {
                    parts.add(s.substring(start, i));
                    start = i + 1;
                    break;
                }
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    /**
     * s without whitespace at either end.
     */
    public static String trim(final CharSequence s) {
        int start = 0;
        int end = s.length();
        while (start < end && isSpace(s.charAt(start))) {
            start++;
        }
        while (end > start && isSpace(s.charAt(end - 1))) {
            end--;
        }
        return s.subSequence(start, end).toString();
    }

    /**
     * The part of s before the first c, or the whole of s when c is absent.
     */
    public static String substringBefore(final String s, final char c) {
        final int index = s.indexOf(c);
        return index < 0 ? s : s.substring(0, index);
    }

    private static boolean isSpace(final char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
