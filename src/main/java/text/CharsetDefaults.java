/*
 * The charset used where the app reads its own text files.
 */
package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetDefaults {
    public static final Charset primary = StandardCharsets.UTF_8;

    private CharsetDefaults() {
    }
}
