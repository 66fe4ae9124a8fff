/*
 * Robolectric tests for how links, load failures, TLS failures, pull-to-refresh and popup windows
 * are handled. classifyRules calls UrlPolicy directly and checks which DecisionKind each URL gets.
 * The other tests start MainActivity through Host, then drive the WebViewClient or WebChromeClient
 * that the activity installed on its WebView, as the real WebView would. They then check what the
 * activity did: what its WebView loaded, which activity it started, which toast it showed and
 * which views are visible.
 */
package org.sysarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import app.web.navigation.DecisionKind;
import app.web.navigation.UrlDecision;
import app.web.navigation.UrlPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * The URL is the assertion message, so a failure names the address that got the wrong kind.
     */
    private static void assertKind(DecisionKind kind, String url) {
        assertEquals(url, kind, UrlPolicy.classify(url).kind);
    }

    @Test
    public void classifyRules() {
        assertKind(DecisionKind.IN_APP, "https://portal.example/login");
        assertKind(DecisionKind.IN_APP, "https://docs.portal.example/a?b=c");
        UrlDecision http = UrlPolicy.classify("http://PORTAL.example/x");
        assertEquals(DecisionKind.IN_APP, http.kind);
        assertEquals("https://PORTAL.example/x", http.url);
        assertTrue(http.rewrite);
        assertFalse(UrlPolicy.classify("https://portal.example/x").rewrite);
        // A host that only begins with the portal name, or only ends with its letters, is not
        // treated as the portal and opens outside the app.
        assertKind(DecisionKind.CUSTOM_TAB, "https://portal.example.evil.test/login");
        assertKind(DecisionKind.CUSTOM_TAB, "https://notportal.example/");
        // Plain http to a site other than the portal also goes to a Custom Tab.
        assertKind(DecisionKind.CUSTOM_TAB, "http://other.test/");
        for (String url : new String[] {"tel:+15551234", "mailto:a@b.test", "sms:123", "geo:0,0"}) {
            assertKind(DecisionKind.EXTERNAL_APP, url);
        }
        // These cover script and local schemes, intent links, non-image data URLs, a host with a
        // space and an https URL with no "//" authority.
        for (String url : new String[] {"javascript:alert(1)", "file:///etc/hosts", "content://x/y",
                "intent://x#Intent;end", "data:text/html,<b>", "https://bad host/", "https:relative"}) {
            assertKind(DecisionKind.BLOCKED, url);
        }
        // The scheme is matched regardless of case, so "DATA:image/..." still counts as an inline
        // image.
        assertKind(DecisionKind.DATA_IMAGE, "DATA:image/png;base64,AAAA");
        assertFalse(UrlPolicy.opensInApp(null));
        assertFalse(UrlPolicy.isDataImage(null));
        // isKnownHost checks only the host, so an ftp URL on a portal subdomain passes.
        assertTrue(UrlPolicy.isKnownHost("ftp://files.portal.example/a"));
        assertFalse(UrlPolicy.isKnownHost("https://portal.example.evil.test/"));
    }

    /**
     * Returns the client's override answer: false lets the WebView load the URL itself, and true
     * means the activity handled it. The third Host.request argument is the gesture flag.
     */
    private static boolean navigate(MainActivity activity, String url, boolean gesture) {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(activity.webView, Host.request(url, true, gesture));
    }

    @Test
    public void eachDecisionKindIsCarriedOut() {
        MainActivity activity = Host.start(true).get();
        // In the app: the WebView loads it itself; a rewritten link is loaded explicitly.
        assertFalse(navigate(activity, "https://portal.example/home", false));
        // A rewritten link is overridden, and the https form is then loaded explicitly into the
        // same WebView.
        assertTrue(navigate(activity, "http://portal.example/home", false));
        assertEquals("https://portal.example/home", shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(navigate(activity, "data:image/png;base64,AAAA", false));
        // Another site: a Custom Tab with the page title.
        assertTrue(navigate(activity, "https://other.test/page", false));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://other.test/page", tab.getDataString());
        // A value of 1 for this Custom Tabs extra asks the tab to show the page title.
        assertEquals(1, tab.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0));
        // Another app: only on a gesture.
        assertTrue(navigate(activity, "tel:+15551234", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(navigate(activity, "tel:+15551234", true));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+15551234", dial.getDataString());
        // Blocked: a toast, nothing started.
        assertTrue(navigate(activity, "javascript:alert(1)", true));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.link_blocked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadErrorStaysUpUntilRetryReloads() {
        MainActivity activity = Host.start(true).get();
        WebView web = activity.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The error is passed as null; only the failing request matters for which screen is shown.
        client.onReceivedError(web, Host.request("https://portal.example/login", true, false), null);
        assertEquals(activity.getString(R.string.load_failed_title), activity.errorTitle.getText().toString());
        // The error page finishing must not hide the error screen.
        client.onPageFinished(web, "https://portal.example/login");
        assertEquals(View.VISIBLE, activity.errorView.getVisibility());

        // The WebView is moved to another URL before retrying, to show that retry reloads the
        // address that failed, not the last one loaded.
        web.loadUrl("https://other.test/");
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE, activity.errorView.getVisibility());
        assertEquals(View.VISIBLE, activity.swipeRefresh.getVisibility());
        assertEquals(View.VISIBLE, activity.shareButton.getVisibility());
        assertEquals("https://portal.example/login", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshWithoutNetworkShowsOfflineScreen() {
        MainActivity activity = Host.start(true).get();
        Host.online(false);
        activity.swipeRefresh.setRefreshing(true);
        // setRefreshing alone does not notify the listener, so the private listener is read by
        // reflection and onRefresh is invoked the way a user pull would invoke it.
        ReflectionHelpers.<OnRefreshListener>getField(activity.swipeRefresh, "mListener").onRefresh();
        assertEquals(activity.getString(R.string.offline_title), activity.errorTitle.getText().toString());
        // The spinner must be stopped when the refresh ends on the offline screen.
        assertFalse(activity.swipeRefresh.isRefreshing());
    }

    @Test
    public void tlsErrorCancelsAndShowsInsecureScreen() {
        MainActivity activity = Host.start(true).get();
        // A one-element array lets the anonymous handler record the call, because a captured local
        // must stay effectively final.
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // The SslError is null; the test checks only that the load is cancelled and the insecure
        // screen is shown.
        shadowOf(activity.webView).getWebViewClient().onReceivedSslError(activity.webView, handler, null);
        assertTrue(cancelled[0]);
        assertEquals(activity.getString(R.string.insecure_title), activity.errorTitle.getText().toString());
        // The share button is hidden while the insecure screen is up.
        assertEquals(View.GONE, activity.shareButton.getVisibility());
    }

    @Test
    public void popupInAppNavigationLandsInMainWebView() {
        MainActivity activity = Host.start(true).get();
        // This mirrors how a WebView asks for a new window: the chrome client puts its popup
        // WebView into the transport and sends the message.
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        shadowOf(activity.webView).getWebChromeClient().onCreateWindow(activity.webView, false, true, message);
        // Runs the queued message so that the transport holds the popup before getWebView reads
        // it.
        ShadowLooper.idleMainLooper();
        WebView popup = transport.getWebView();
        WebViewClient popupClient = shadowOf(popup).getWebViewClient();
        // An in-app link followed from the popup is not loaded in the popup; it is redirected to
        // the main WebView.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, Host.request("https://portal.example/news", false, false)));
        assertEquals("https://portal.example/news", shadowOf(activity.webView).getLastLoadedUrl());
        // Outside the app, the popup's link goes out by policy.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, Host.request("https://other.test/", false, false)));
        assertEquals("https://other.test/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
