/*
 * Delivers the system file picker's result to the WebView file-chooser callback that the activity
 * holds.
 */
package app.web.navigation;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import listeners.ResultListener;
import org.sysarix.app.MainActivity;
import results.ActivityOutcome;
import results.ResultCallback;

public final class FileChooserCallback implements ResultCallback, ResultListener {
    public FileChooserCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(Object result) {
        final ActivityOutcome outcome = (ActivityOutcome) result;
        final ValueCallback callback = activity.filePathCallback;
        Uri[] uris = null;
        // Cleared before delivery so the callback is answered once and a later chooser request
        // starts fresh.
        activity.filePathCallback = null;
        final int resultCode = outcome.resultCode;
        // -1 is Activity.RESULT_OK; for any other code null is passed, which tells the WebView the
        // choice was cancelled.
        if (resultCode == -1) {
            uris = WebChromeClient.FileChooserParams.parseResult(resultCode, outcome.data);
        }
        if (callback != null) {
            callback.onReceiveValue(uris);
        }
    }

    public final MainActivity activity;
}
