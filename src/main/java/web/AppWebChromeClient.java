/*
 * The WebChromeClient of the main WebView: the page's file chooser, answered through the
 * activity's filePicker, and window.open, answered with a popup WebView whose navigations the
 * activity handles.
 */
package web;

import android.content.ActivityNotFoundException;
import android.os.Message;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.web.navigation.AppWebViewClient;
import org.sysarix.app.MainActivity;

public final class AppWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public AppWebChromeClient(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback,
            final FileChooserParams fileChooserParams) {
        // An older request still waiting is answered first, so the page is never left hanging.
        final ValueCallback previous = activity.filePathCallback;
        if (previous != null) {
            previous.onReceiveValue(null);
        }
        activity.filePathCallback = filePathCallback;
        try {
            activity.filePicker.launch(fileChooserParams.createIntent());
        } catch (final ActivityNotFoundException error) {
            activity.filePathCallback = null;
            filePathCallback.onReceiveValue(null);
        }
        return true;
    }

    @Override
    public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture,
            final Message resultMsg) {
        final WebView popup = new WebView(view.getContext());
        popup.setWebViewClient(new AppWebViewClient(activity, 0));
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        resultMsg.sendToTarget();
        return true;
    }
}
