/*
 * Delivers the system file picker's result to the WebView file-chooser callback that the activity
 * holds.
 */
package app.web.navigation;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import org.sysarix.app.MainActivity;

public final class FileChooserCallback implements ActivityResultCallback<ActivityResult> {
    public FileChooserCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(final ActivityResult outcome) {
        final ValueCallback callback = activity.filePathCallback;
        Uri[] uris = null;
        // Cleared before delivery so the callback is answered once and a later chooser request
        // starts fresh.
        activity.filePathCallback = null;
        final int resultCode = outcome.getResultCode();
        // For any result code other than RESULT_OK, null is passed, which tells the WebView the
        // choice was cancelled.
        if (resultCode == Activity.RESULT_OK) {
            uris = WebChromeClient.FileChooserParams.parseResult(resultCode, outcome.getData());
        }
        if (callback != null) {
            callback.onReceiveValue(uris);
        }
    }

    public final MainActivity activity;
}
