/*
 * Permission checks and download file names.
 */
package compat;

import android.content.Context;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import text.StringTools;

public final class ContextHelpers {
    private ContextHelpers() {
    }

    /**
     * 0 (PERMISSION_GRANTED) when the app holds the permission, -1 otherwise.
     */
    public static int checkSelfPermission(final Context context, final String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * The name with the MIME type's extension added when the name has none, for example download
     * and application/pdf give download.pdf; parameters after ; in the type are left out. A name
     * whose only dot is its first character counts as having none.
     */
    public static String fileNameFor(final String name, final String mimeType) {
        if (name.lastIndexOf('.') > 0 || mimeType == null) {
            return name;
        }
        final String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(
                StringTools.trim(StringTools.substringBefore(mimeType, ';')));
        return extension == null ? name : name + "." + extension;
    }

    /**
     * The name with path separators, control characters and characters that file systems refuse
     * replaced by _, trimmed; a name that is then blank or only dots gives download.
     */
    public static String safeFileName(final String name) {
        final String safe = StringTools.trim(name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f\\x7f]", "_"));
        return safe.replace(".", "").isEmpty() ? "download" : safe;
    }
}
