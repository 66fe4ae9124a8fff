/*
 * Receives the storage permission answer and resumes whatever downloads the activity parked while
 * waiting for it.
 */
package app.web.navigation;

import org.sysarix.app.MainActivity;
import org.sysarix.app.R;

import androidx.activity.result.ActivityResultCallback;

public final class PermissionCallback implements ActivityResultCallback {
    public final MainActivity activity;

    public PermissionCallback(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object value) {
        // The value must be a Boolean; unboxing null would throw.
        final boolean granted = (Boolean) value;
        final PendingRemote remote = activity.pendingDownload;
        final PendingBytes bytes = activity.pendingBlob;
        // Both slots are cleared before acting, so each parked download is used at most once and a
        // denial discards it for good.
        activity.pendingDownload = null;
        activity.pendingBlob = null;
        if (!granted) {
            activity.showToast(R.string.storage_permission_needed);
        } else {
            if (remote != null) {
                activity.startDownload(remote);
            }

            if (bytes != null) {
                activity.saveBlobDownload(bytes);
            }
        }
    }
}
