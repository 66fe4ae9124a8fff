/*
 * Holds a download's file name, MIME type and raw bytes until the storage permission is answered;
 * PermissionCallback then hands it to saveBlobDownload or drops it.
 */
package app.web.navigation;

import java.util.Arrays;
import java.util.Objects;

/**
 * A decoded download held until the storage permission is granted.
 */
public final class PendingBytes {
    public final String name;
    public final String mimeType;
    public final byte[] bytes;

    public PendingBytes(final String name, final String mimeType, final byte[] bytes) {
        this.name = name;
        this.mimeType = mimeType;
        this.bytes = bytes;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (other instanceof PendingBytes) {
            final PendingBytes that = (PendingBytes) other;
            if (!Objects.equals(name, that.name)) {
                return false;
            } else if (!Objects.equals(mimeType, that.mimeType)) {
                return false;
            } else {
                // Objects.equals on arrays compares references, so two holders of equal but
                // separate byte arrays are not equal.
                return Objects.equals(bytes, that.bytes);
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // name and mimeType must be non-null here or this throws; the bytes contribute by content.
        return ((name.hashCode() * 31 + mimeType.hashCode()) * 31 + Arrays.hashCode(bytes));
    }

    @Override
    public final String toString() {
        // Prints every byte value, so the string grows with the download size.
        return "PendingBytes(name=" + name + ", mime=" + mimeType + ", bytes=" + Arrays.toString(bytes) + ")";
    }
}
