/*
 * Holds the details of a remote download: URL, user agent, content disposition and MIME type.
 * DownloadHandler builds it after the URL passes the in-app check, and it goes either straight to
 * startDownload or into the activity's pendingDownload slot until PermissionCallback receives the
 * permission answer.
 */
package app.web.navigation;

import java.util.Objects;

public final class PendingRemote {
    public final String url;
    public final String userAgent;
    public final String contentDisposition;
    public final String mimeType;

    public PendingRemote(final String url, final String userAgent, final String contentDisposition, final String mimeType) {
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (other instanceof PendingRemote) {
            final PendingRemote that = (PendingRemote) other;
            // Every field is compared with Objects.equals, so null matches null.
            if (!Objects.equals(url, that.url)) {
                return false;
            } else if (!Objects.equals(userAgent, that.userAgent)) {
                return false;
            } else if (!Objects.equals(contentDisposition, that.contentDisposition)) {
                return false;
            } else {
                if (!Objects.equals(mimeType, that.mimeType)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // url and userAgent must be non-null here or this throws; the other two fields count as 0
        // when null.
        final int hash = ((url.hashCode() * 31 + userAgent.hashCode()) * 31 + (contentDisposition == null ? 0 : contentDisposition.hashCode())) * 31;
        return hash + (mimeType != null ? mimeType.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "PendingRemote(url=" + url + ", userAgent=" + userAgent + ", contentDisposition=" + contentDisposition + ", mimeType=" + mimeType + ")";
    }
}
