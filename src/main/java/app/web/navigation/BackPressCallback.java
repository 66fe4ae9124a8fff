/*
 * Back goes back in the WebView's history; with none left, the activity's own back runs.
 */
package app.web.navigation;

import androidx.activity.OnBackPressedCallback;

import org.sysarix.app.MainActivity;

public final class BackPressCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackPressCallback(final MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        if (activity.webView.canGoBack()) {
            activity.webView.goBack();
            return;
        }
        // Steps aside so that the dispatcher falls through to the activity's default back.
        setEnabled(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        setEnabled(true);
    }
}
