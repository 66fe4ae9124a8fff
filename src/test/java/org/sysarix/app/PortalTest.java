/*
 * Robolectric tests for what MainActivity shows at start, depending on whether Host reports a
 * network. When online, the login page is loaded with the JsBridge attached and the web and share
 * views are visible. When offline, nothing is loaded and the error view shows the offline title
 * and body.
 */
package org.sysarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import app.web.navigation.JsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    @Test
    public void withNetworkLoadsLoginPageWithBridge() {
        MainActivity activity = Host.start(true).get();
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("https://portal.example/login", web.getLastLoadedUrl());
        // The page reaches the bridge under this JavaScript name.
        assertTrue(web.getJavascriptInterface("SysaRixAndroid") instanceof JsBridge);
        assertEquals(View.VISIBLE, activity.swipeRefresh.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.VISIBLE, activity.shareButton.getVisibility());
        assertEquals(View.GONE, activity.errorView.getVisibility());
    }

    @Test
    public void withoutNetworkShowsOfflineScreenAndLoadsNothing() {
        MainActivity activity = Host.start(false).get();
        // Offline start loads no URL at all, so the WebView has no last-loaded address.
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.errorView.getVisibility());
        assertEquals(View.GONE, activity.swipeRefresh.getVisibility());
        assertEquals(activity.getString(R.string.offline_title), activity.errorTitle.getText().toString());
        assertEquals(activity.getString(R.string.offline_body), activity.errorBody.getText().toString());
    }
}
