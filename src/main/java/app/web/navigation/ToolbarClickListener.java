/*
 * Handles the two toolbar buttons of the main activity: one shares the current page address
 * through the system share sheet, the other reloads. Both read the URL from the activity's WebView
 * at click time and check it with UrlPolicy before using it.
 */
package app.web.navigation;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.sysarix.app.MainActivity;
import org.sysarix.app.R;

public final class ToolbarClickListener implements View.OnClickListener {
    public final MainActivity activity;

    /**
     * Which button this listener serves: 0 shares the current page, any other value reloads it.
     */
    public final int action;

    public ToolbarClickListener(final MainActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (action) {
            case 0:
                // share current URL
                final WebView shareView = activity.webView;
                final String currentUrl = shareView.getUrl();
                // Pages that fail the in-app check are never shared; the user gets a toast
                // instead.
                if (!UrlPolicy.opensInApp(currentUrl)) {
                    activity.showToast(R.string.share_unavailable);
                } else {
                    final Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", currentUrl);
                    intent.putExtra("android.intent.extra.SUBJECT", activity.getString(R.string.app_name));
                    // Wrapped in a chooser so the user picks the target app each time.
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_chooser)));
                }
                return;

            default:
                // Refresh/retry
                if (!activity.isNetworkAvailable()) {
                    activity.showErrorState(ConnectionState.OFFLINE);
                } else {
                    final WebView currentView = activity.webView;
                    String url = currentView.getUrl();
                    final boolean inApp = UrlPolicy.opensInApp(url);
                    final String loginUrl = "https://portal.example/login";
                    // Only in-app pages and data images reload as they are; any other URL is
                    // replaced by the fixed login address.
                    if (!inApp && !UrlPolicy.isDataImage(url)) {
                        url = "https://portal.example/login";
                    }

                    activity.showingError = false;
                    activity.showContent();

                    final WebView reloadView = activity.webView;
                    // loadUrl receives the login address if url is still null here.
                    reloadView.loadUrl(url != null ? url : loginUrl);
                }
                return;
        }
    }
}
