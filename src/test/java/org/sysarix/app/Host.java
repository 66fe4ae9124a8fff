package org.sysarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;

import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/** Sets up Robolectric's device for the tests: its network, and the activity started on it. */
final class Host {
    private Host() {
    }

    /** Gives the active network the INTERNET capability, or takes it away. */
    static void online(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    static ActivityController<MainActivity> start(boolean online) {
        online(online);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return gesture;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * Robolectric has no WebView provider, so FileChooserParams.parseResult cannot run. This
     * stand-in provider parses a chooser result as the platform's does for one picked file: its
     * URI on RESULT_OK, else null.
     */
    static void webViewProvider() {
        Object statics = Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {WebViewFactoryProvider.Statics.class}, (proxy, method, args) -> {
                    Intent data = (Intent) args[1];
                    boolean picked = (int) args[0] == Activity.RESULT_OK && data != null && data.getData() != null;
                    return picked ? new Uri[] {data.getData()} : null;
                });
        Object provider = Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {WebViewFactoryProvider.class}, (proxy, method, args) -> statics);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
    }
}
