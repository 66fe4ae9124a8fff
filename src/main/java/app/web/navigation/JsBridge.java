/*
 * Receives download calls from page JavaScript and turns them into tasks on the main thread, so
 * the activity is only touched from that thread.
 */
package app.web.navigation;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * JavaScript interface for pages in the WebView. Calls are posted to the main thread; a save only
 * goes ahead if {@link #pageCheck} passes when the task runs.
 */
public final class JsBridge {
    public final DeferredValue pageCheck;
    public final PermissionCallback callback;
    public final DeferredValue failureReport;

    public final Handler handler;

    public JsBridge(final DeferredValue pageCheck, final PermissionCallback callback, final DeferredValue failureReport) {
        this.pageCheck = pageCheck;
        this.callback = callback;
        this.failureReport = failureReport;
        // Bound to the main looper because WebView calls JavascriptInterface methods on a
        // background thread, not the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @JavascriptInterface
    public final void saveBase64File(final String fileName, final String mimeType, final String data) {
        // Null arguments become defaults before posting: name download, type
        // application/octet-stream, data an empty string, so the task never sees null.
        handler.post(new SaveBase64Task(this, fileName == null ? "download" : fileName, mimeType == null ? "application/octet-stream" : mimeType, data == null ? "" : data));
    }

    @JavascriptInterface
    public final void reportDownloadFailed() {
        handler.post(failureReport::produce);
    }
}
