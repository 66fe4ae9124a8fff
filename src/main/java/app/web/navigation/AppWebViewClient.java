/*
 * The WebViewClient of the activity's WebViews. Type 1 serves the main WebView: its links go
 * through handleUrlNavigation, a finished page stops the refresh spinner, shows the content unless
 * an error screen is up and, on an in-app page, gets the download hook; load and TLS errors show
 * the error screens. Type 0 serves a popup window's WebView, whose navigations count as
 * programmatic, so in-app ones load in the main WebView and others go out by policy.
 */
package app.web.navigation;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.sysarix.app.MainActivity;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;
    /** 1 for the main WebView, 0 for a popup window's WebView. */
    public final int type;

    public AppWebViewClient(final MainActivity activity, final int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        return MainActivity.handleUrlNavigation(activity, request, type == 0);
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        if (type == 0) {
            return;
        }
        activity.swipeRefresh.setRefreshing(false);
        if (!activity.showingError) {
            activity.showContent();
        }
        if (UrlPolicy.opensInApp(url)) {
            view.evaluateJavascript((String) activity.downloadHookScript.produce(), null);
        }
    }

    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
        if (type == 1 && request.isForMainFrame()) {
            showError(activity.isNetworkAvailable() ? ConnectionState.FAILED : ConnectionState.OFFLINE);
        }
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
        handler.cancel();
        if (type == 1) {
            showError(ConnectionState.INSECURE);
        }
    }

    private void showError(final ConnectionState state) {
        activity.showingError = true;
        activity.showErrorState(state);
    }
}
