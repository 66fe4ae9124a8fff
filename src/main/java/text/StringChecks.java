/*
 * Prefix tests on strings.
 */
package text;

public final class StringChecks {
    private StringChecks() {
    }

    public static boolean startsWith(final String s, final String prefix, final boolean ignoreCase) {
        // Compares only the first prefix.length() characters; a prefix longer than s gives false
        // instead of throwing.
        return s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }
}
