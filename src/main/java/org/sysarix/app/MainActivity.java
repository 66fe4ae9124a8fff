/*
 * Hosts a single WebView portal screen that handles navigation policy, connectivity errors, file
 * choosing and downloads. onCreate sets up edge-to-edge bars and the views, then configures the
 * WebView before it restores or loads any page. Every navigation request goes through
 * handleUrlNavigation, which asks UrlPolicy for a decision and either lets the WebView load it,
 * loads a rewritten URL, opens another app, or blocks it. Downloads arrive either as remote URLs
 * for DownloadManager (startDownload) or as base64 data from the page (handleBase64Download). On
 * API 28 and lower, a base64 download is parked in pendingBlob while the storage permission is
 * requested. All of these report their outcome with a single short toast.
 */
package org.sysarix.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import web.AppWebChromeClient;
import app.web.navigation.AppWebViewClient;
import app.web.navigation.BackPressCallback;
import app.web.navigation.CompatHelpers;
import app.web.navigation.ConnectionState;
import app.web.navigation.DeferredValue;
import app.web.navigation.DownloadHandler;
import app.web.navigation.FileChooserCallback;
import app.web.navigation.JsBridge;
import app.web.navigation.PendingBytes;
import app.web.navigation.PendingRemote;
import app.web.navigation.PermissionCallback;
import app.web.navigation.ToolbarClickListener;
import app.web.navigation.UrlDecision;
import app.web.navigation.UrlPolicy;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import compat.ContextHelpers;
import io.CloseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import text.StringChecks;
import text.StringTools;

/**
 * The views are bound in onCreate, so every method that touches them must run after onCreate has
 * set them.
 */
public final class MainActivity extends AppCompatActivity {

    // ---- Activity result launchers (registered in the constructor). --------------------
    public final ActivityResultLauncher<Intent> filePicker;
    /**
     * Requests WRITE_EXTERNAL_STORAGE in handleBase64Download; the blob is stored in pendingBlob
     * first so the result handler has something to resume.
     */
    public final ActivityResultLauncher<String> permissionLauncher;

    // ---- Views (bound in onCreate). -------------------------------------------------------------------
    public SwipeRefreshLayout swipeRefresh;
    public WebView webView;
    public View errorView;
    public TextView errorTitle;
    public TextView errorBody;
    public FloatingActionButton shareButton;

    /**
     * Held while a page's file chooser is open. onDestroy answers it with null, so the page is not
     * left waiting on a callback that never completes.
     */
    public ValueCallback filePathCallback;

    // ---- Downloads waiting for the storage permission result. -------------------------
    public PendingRemote pendingDownload;
    /**
     * Set only when the permission request is started, and holds the decoded bytes until the
     * result arrives.
     */
    public PendingBytes pendingBlob;

    /**
     * Starts as OFFLINE, assigned in the constructor.
     */
    public ConnectionState loadState;
    public boolean showingError;
    public final DeferredValue downloadHookScript;

    /**
     * Registers the saved-state provider, the context listener and both result launchers while the
     * object is constructed, ahead of onCreate.
     */
    public MainActivity() {
        loadState = ConnectionState.OFFLINE;
        downloadHookScript = new DeferredValue(this, 1);
        filePicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new FileChooserCallback(this));
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new PermissionCallback(this));
    }

    public final void showToast(int messageRes) {
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge with the surface color on both system bars.
        int color = getColor(R.color.pa_surface);
        // Both bars get the same surface color in light and dark styles, and the window is
        // configured before the layout is inflated.
        EdgeToEdge.enable(this, SystemBarStyle.auto(color, color), SystemBarStyle.auto(color, color));
        setContentView(R.layout.activity_main);

        View root = findViewById(R.id.root);
        // Attaches the insets listener to the root view so the content can react to the system bar
        // insets that edge-to-edge drawing exposes.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        swipeRefresh = findViewById(R.id.swipeRefresh);
        webView = findViewById(R.id.webView);
        errorView = findViewById(R.id.errorView);
        errorTitle = findViewById(R.id.errorTitle);
        errorBody = findViewById(R.id.errorBody);
        shareButton = findViewById(R.id.shareButton);
        // One listener class is shared by two buttons; the second argument selects the action, 0
        // for share and 1 for retry.
        shareButton.setOnClickListener(new ToolbarClickListener(this, 0));
        findViewById(R.id.retryButton).setOnClickListener(new ToolbarClickListener(this, 1));

        swipeRefresh.setColorSchemeColors(getColor(R.color.pa_emerald));
        swipeRefresh.setOnRefreshListener(() -> new ToolbarClickListener(this, 1).onClick(swipeRefresh));
        // Remote debugging of page contents stays off in every build.
        WebView.setWebContentsDebuggingEnabled(false);
        // Settings, clients and the JS bridge must be in place before restoreState or loadUrl
        // below, otherwise the first page would load without them.
        configureWebView(webView);

        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this));

        // The WebView's own back/forward state is restored from the bundle that
        // onSaveInstanceState filled.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }

        // When there is no network, the error screen is shown and nothing is loaded, even though
        // restoreState may already have run.
        if (!isNetworkAvailable()) {
            showErrorState(ConnectionState.OFFLINE);
        } else if (savedInstanceState == null) {
            webView.loadUrl("https://portal.example/login");
        } else {
            // A restored page that policy no longer allows is replaced by the login page.
            String currentUrl = webView.getUrl();
            // A null or blank restored URL is left as it is. Only a non-empty URL that neither
            // opens in the app nor belongs to a known host is swapped for the login page.
            if (currentUrl != null && !StringTools.isBlank(currentUrl) && !UrlPolicy.opensInApp(currentUrl)
                    && !UrlPolicy.isKnownHost(currentUrl)) {
                webView.loadUrl("https://portal.example/login");
            }
        }
    }

    @Override
    public final void onPause() {
        // Writes in-memory cookies to storage so the session survives if the process is killed
        // while paused.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // The chooser callback is answered before the WebView is torn down, then the field is
        // cleared so it is never answered twice.
        ValueCallback callback = filePathCallback;
        if (callback != null) callback.onReceiveValue(null);
        filePathCallback = null;
        if (webView != null) {
            // This name must match the one used in configureWebView, or the bridge stays attached.
            webView.removeJavascriptInterface("SysaRixAndroid");
            ViewParent parent = webView.getParent();
            ViewGroup container = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            // The WebView is detached from its parent before destroy() so the hierarchy no longer
            // references a destroyed view.
            if (container != null) container.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // saveState pairs with restoreState in onCreate. It is skipped when onCreate never bound
        // the WebView.
        super.onSaveInstanceState(outState);
        WebView wv = webView;
        if (wv != null) wv.saveState(outState);
    }

    /**
     * Applies restrictive storage and file-access settings, no caching, and the app's clients and
     * bridge to the given WebView.
     */
    public final void configureWebView(WebView view) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies are accepted for the page's own sites but not from third-party frames.
        cookieManager.setAcceptThirdPartyCookies(view, false);

        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setLoadsImagesAutomatically(true);
        // Mixed content is never allowed and the WebView caches nothing. Together with
        // clearCache(true) below, every page is fetched from the network.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // With multiple windows supported, window.open requests go to the WebChromeClient set
        // below instead of replacing the current page.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setGeolocationEnabled(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Appends to the platform user agent rather than replacing it, so the default engine
        // tokens are kept.
        settings.setUserAgentString(settings.getUserAgentString() + " SysaRixApp/1.0.1");
        int sdk = Build.VERSION.SDK_INT;
        // Version-specific settings: API 26 and up get the CompatHelpers settings, then exactly
        // one of the API 33 or API 29 paths applies.
        if (sdk >= 26) {
            CompatHelpers.enableSafeBrowsing(settings);
        }
        if (sdk >= 33) {
            settings.setAlgorithmicDarkeningAllowed(false);
        } else if (sdk >= 29) {
            settings.setForceDark(WebSettings.FORCE_DARK_OFF);
        }
        view.setBackgroundColor(getColor(R.color.pa_surface));
        view.clearCache(true);
        // The bridge gets a deferred value over the WebView, a permission callback and a deferred
        // value over this activity, and is exposed to page scripts under the name that onDestroy
        // removes.
        view.addJavascriptInterface(
            new JsBridge(
                new DeferredValue(view, 2),
                new PermissionCallback(this),
                new DeferredValue(this, 0)
            ),
            "SysaRixAndroid"
        );
        // All navigation, chrome events and download requests from the page are routed back into
        // this activity.
        view.setWebViewClient(new AppWebViewClient(this, 1));
        view.setWebChromeClient(new AppWebChromeClient(this));
        view.setDownloadListener(new DownloadHandler(this));
    }

    /**
     * Central navigation decision. Returns true when the WebView must not load the request itself.
     */
    public static final boolean handleUrlNavigation(MainActivity activity, WebResourceRequest request, boolean programmatic) {
        Uri requestUri = request.getUrl();
        if (requestUri == null) {
            return true;
        }
        String target = requestUri.toString();
        if (target == null) {
            return true;
        }
        if (target.equals("about:blank")) {
            return false;
        }
        UrlDecision decision = UrlPolicy.classify(target);
        String url = decision.url;
        boolean mainFrame = request.isForMainFrame() || programmatic;

        // Dispatches on the ordinal of the decision kind, so the case numbers depend on the order
        // of that enum's constants.
        switch (decision.kind.ordinal()) {
            case 0:
                // Stays in the WebView; rewritten or programmatic navigations are loaded explicitly.
                if (decision.rewrite || programmatic) {
                    // Loading decision.url and returning true cancels the original request and
                    // loads its replacement. For example, a rewritten link loads the policy's URL
                    // instead of the tapped one.
                    activity.webView.loadUrl(url);
                    return true;
                }
                return false;
            case 1:
                // Opened in a Custom Tab, falling back to any viewer.
                if (mainFrame) {
                    Uri cctUri = Uri.parse(url);
                    try {
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        // Show the page title in the Custom Tab.
                        builder.setShowTitle(true);
                        CustomTabsIntent customTabsIntent = builder.build();
                        Intent intent = customTabsIntent.intent;
                        intent.setData(cctUri);
                        activity.startActivity(intent, customTabsIntent.startAnimationBundle);
                        return true;
                    } catch (ActivityNotFoundException fallback) {
                        // With no Custom Tabs handler, a plain ACTION_VIEW is tried; if that also
                        // fails, the user gets a toast and the WebView still does not load the
                        // URL.
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, cctUri));
                        } catch (ActivityNotFoundException withoutCct) {
                            activity.showToast(R.string.external_link_failed);
                        }
                        return true;
                    }
                }
                return true;
            case 2:
                // Handed to another app, only on a user gesture or an explicit request.
                if (mainFrame && (request.hasGesture() || programmatic)) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        activity.showToast(R.string.external_link_failed);
                    }
                }
                return true;
            case 3:
                // Blocked.
                if (mainFrame) {
                    activity.showToast(R.string.link_blocked);
                }
                return true;
            case 4:
                // Like the first case, except the URL is loaded explicitly only for programmatic
                // requests, with no rewrite check.
                if (programmatic) {
                    activity.webView.loadUrl(url);
                    return true;
                }
                return false;
            default:
                // Reached only if the decision enum has more constants than the cases handled
                // here.
                throw new IllegalStateException();
        }
    }

    /**
     * Counts a network as available when the active network exists and reports INTERNET
     * capability. Validation is not checked, so a captive portal still counts as available.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        Network network;
        NetworkCapabilities capabilities;
        if (connectivityManager != null && (network = connectivityManager.getActiveNetwork()) != null &&
            (capabilities = connectivityManager.getNetworkCapabilities(network)) != null) {
            return capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
            );
        }
        return false;
    }

    /**
     * The size is checked twice: first the encoded string, so oversized payloads are never
     * decoded, then the decoded bytes against 8 × 1024 × 1024 = 8388608.
     */
    public final void handleBase64Download(String fileName, String contentType, String base64Data) {
        // Data can still arrive after the activity is destroyed; in that case it is dropped and no
        // toast is shown.
        if (isDestroyed()) return;
        String data = StringTools.trim(base64Data);
        if (data.length() > 11184872) { // Roughly 8MB + overhead
            showToast(R.string.download_too_large);
            return;
        }
        byte[] bytes;
        try {
            // Malformed base64 makes decode throw IllegalArgumentException, which is reported as a
            // failed download.
            bytes = Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            showToast(R.string.download_failed);
            return;
        }

        if (bytes.length > 8 * 1024 * 1024) {
            showToast(R.string.download_too_large);
            return;
        }

        PendingBytes pendingBlob = new PendingBytes(fileName, contentType, bytes);
        int sdk = Build.VERSION.SDK_INT;
        // Only API 28 and lower need the runtime storage permission for a public Downloads write;
        // any check result other than 0 is treated as not granted.
        if (sdk <= 28 &&
                ContextHelpers.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            this.pendingBlob = pendingBlob;
            permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
        } else {
            saveBlobDownload(pendingBlob);
        }
    }

    /**
     * Returns nothing and always ends with one toast. resId stays download_failed unless the bytes
     * were written completely, so an empty or over-limit blob reports failure without touching
     * storage.
     */
    public final void saveBlobDownload(PendingBytes blob) {
        int resId = R.string.download_failed;
        String displayName = blob.name;
        String rawMimeType = blob.mimeType;
        byte[] bytes = blob.bytes;
        if (bytes.length != 0 && bytes.length <= 8388608) {
            String mimeType = StringTools.trim(StringTools.substringBefore(rawMimeType, ';'));
            if (mimeType == null) mimeType = "";
            // A blank MIME type falls back to application/octet-stream, and the same value is used
            // for the file name and the stored MIME type.
            if (StringTools.isBlank(mimeType)) mimeType = "application/octet-stream";
            String name = ContextHelpers.fileNameFor(ContextHelpers.safeFileName(displayName), mimeType);
            // On API 29 and up the item is inserted with is_pending=1, so it stays hidden from
            // other apps until the bytes are written and the flag is set back to 0.
            if (Build.VERSION.SDK_INT >= 29) {
                Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                ContentValues values = new ContentValues();
                values.put("_display_name", name);
                values.put("mime_type", mimeType);
                values.put("is_pending", 1);
                Uri itemUri = getContentResolver().insert(collection, values);
                if (itemUri != null) {
                    try {
                        OutputStream os = getContentResolver().openOutputStream(itemUri);
                        if (os != null) {
                            try {
                                os.write(bytes);
                            } catch (Throwable writeErr) {
                                // On a write error, the stream and the error are passed to
                                // CloseHelper.closeFinally before rethrowing. An IOException then reaches the
                                // catch below, which deletes the half-written entry.
                                CloseHelper.closeFinally(os, writeErr);
                                throw writeErr;
                            }
                            os.close();
                            values.clear();
                            values.put("is_pending", 0);
                            getContentResolver().update(itemUri, values, null, null);
                            resId = R.string.download_started;
                        }
                    } catch (IOException e) {
                        // Removes the pending entry.
                        getContentResolver().delete(itemUri, null, null);
                    }
                }
            } else {
                // On the legacy path, the public Downloads directory is created when missing; if
                // that fails, the failure toast is shown.
                File downloadsDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                );
                if (downloadsDir.exists() || downloadsDir.mkdirs()) {
                    File file = new File(downloadsDir, name);
                    // An existing file is never overwritten. For example, an existing report.pdf
                    // makes the new file report-<current millis>.pdf. An index of 0 or below keeps
                    // the whole name as the stem with no extension.
                    if (file.exists()) {
                        int dotIndex = name.lastIndexOf('.');
                        String namePart = dotIndex > 0 ? name.substring(0, dotIndex) : name;
                        String extension = dotIndex > 0 ? name.substring(dotIndex) : "";
                        String stem = namePart.substring(0, Math.min(40, namePart.length()));
                        file = new File(downloadsDir, stem + "-" + System.currentTimeMillis() + extension);
                    }
                    try {
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            fos.write(bytes);
                        } catch (Throwable writeErr) {
                            CloseHelper.closeFinally(fos, writeErr);
                            throw writeErr;
                        }
                        fos.close();
                        // The media scan makes the new file visible to other apps through the
                        // media store.
                        MediaScannerConnection.scanFile(
                            this,
                            new String[]{file.getAbsolutePath()},
                            new String[]{mimeType},
                            null
                        );
                        resId = R.string.download_started;
                    } catch (IOException ignored) {
                        // Reported as a failed download.
                    }
                }
            }
        }
        showToast(resId);
    }

    // ---- Downloads, initiated by WebView. -------------------------------------------------------------------------------

    public final void startDownload(PendingRemote pending) {
        int resId;
        String url = pending.url;
        String userAgent = pending.userAgent;
        String contentDisposition = pending.contentDisposition;
        String mimeType = pending.mimeType;
        if (!UrlPolicy.opensInApp(url)) {
            resId = R.string.download_failed;
        } else {
            String name = null;
            if (contentDisposition != null && !StringTools.isBlank(contentDisposition)) {
                // The match ignores case, for non-ASCII letters too, so FILENAME*=utf-8'' also
                // matches.
                Pattern starMatch = Pattern.compile(
                    "filename\\*\\s*=\\s*(?:UTF-8|utf-8)''([^;]+)",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
                );
                Matcher starMatcher = starMatch.matcher(contentDisposition);
                String value = !starMatcher.find(0) ? null : starMatcher.group(1);
                if (value != null) {
                    String decoded = StringTools.trim(value).replaceAll("^\"+|\"+$", "");
                    // Percent-encoding is decoded. For example, filename*=UTF-8''na%C3%AFve.txt
                    // gives naïve.txt. If decoding throws, the undecoded value is kept.
                    try {
                        name = URLDecoder.decode(decoded, "UTF-8");
                    } catch (Exception e) {
                        name = decoded;
                    }
                } else {
                    // Matches the quoted form, for example filename="report.pdf" gives report.pdf.
                    Pattern quotedMatch = Pattern.compile(
                        "filename\\s*=\\s*\"([^\"]+)\"",
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
                    );
                    Matcher quotedMatcher = quotedMatch.matcher(contentDisposition);
                    String value2 = !quotedMatcher.find(0) ? null : quotedMatcher.group(1);
                    if (value2 != null) {
                        name = StringTools.trim(value2);
                    } else {
                        // Last header form. A value that is empty once quotes are stripped is
                        // ignored, so the URL path is tried next.
                        Pattern unquotedMatch = Pattern.compile(
                            "filename\\s*=\\s*([^;]+)",
                            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
                        );
                        Matcher unquotedMatcher = unquotedMatch.matcher(contentDisposition);
                        String rawName = !unquotedMatcher.find(0) ? null : unquotedMatcher.group(1);
                        String stripped = rawName != null ? StringTools.trim(rawName).replaceAll("^\"+|\"+$", "") : null;
                        if (stripped != null && stripped.length() > 0) {
                            name = stripped;
                        }
                    }
                }
            }

            String path = null;
            // data: and blob: URLs have no useful path, so they go straight to the "download"
            // fallback when the header gives no name.
            if (!StringChecks.startsWith(url, "data:", true) && !StringChecks.startsWith(url, "blob:", true)) {
                try {
                    String uriPath = new URI(url).getPath();
                    if (uriPath != null) {
                        // A blank segment, as from a URL ending in "/", and any URI parse error
                        // both leave path null.
                        path = uriPath.substring(uriPath.lastIndexOf('/') + 1);
                        if (StringTools.isBlank(path)) {
                            path = null;
                        }
                    }
                } catch (Exception ignored) {
                    path = null;
                }
            }
            String rawFileName = name != null ? name : (path != null ? path : "download");
            String fileName = ContextHelpers.fileNameFor(ContextHelpers.safeFileName(rawFileName), mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The WebView's cookies and user agent for this URL are copied onto the request, so
            // DownloadManager fetches it with the same session as the page.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && !StringTools.isBlank(cookie)) {
                request.addRequestHeader("Cookie", cookie);
            }
            if (!StringTools.isBlank(userAgent)) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            request.setTitle(fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file lands in the public Downloads directory under the computed name, and a
            // notification is shown during and after the download.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            // A missing or empty MIME type is left unset, so DownloadManager applies its own
            // default.
            String reportedMime = mimeType != null ? StringTools.trim(StringTools.substringBefore(mimeType, ';')) : null;
            String mime = reportedMime != null ? reportedMime : "";
            if (mime.length() > 0) {
                request.setMimeType(mime);
            }
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            DownloadManager manager = getSystemService(DownloadManager.class);
            // A missing DownloadManager and an enqueue exception are both reported as failure.
            if (manager != null) {
                try {
                    manager.enqueue(request);
                    resId = R.string.download_started;
                } catch (Exception e) {
                    resId = R.string.download_failed;
                }
            } else {
                resId = R.string.download_failed;
            }
        }
        showToast(resId);
    }

    // ---- Error / content presentation. -------------------------------------------------------------------------------------------

    public final void showErrorState(ConnectionState state) {
        // Stops the refresh spinner, then picks the strings by ordinal: 0 offline, 1 insecure, 2
        // load failed. Only the error view stays on screen.
        swipeRefresh.setRefreshing(false);
        int titleRes;
        int bodyRes;
        switch (state.ordinal()) {
            case 0:
                titleRes = R.string.offline_title;
                bodyRes = R.string.offline_body;
                break;
            case 1:
                titleRes = R.string.insecure_title;
                bodyRes = R.string.insecure_body;
                break;
            case 2:
                titleRes = R.string.load_failed_title;
                bodyRes = R.string.load_failed_body;
                break;
            default:
                throw new IllegalStateException();
        }
        errorTitle.setText(titleRes);
        errorBody.setText(bodyRes);
        swipeRefresh.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses showErrorState: the error view goes, the refresh layout and the share button show.
     */
    public final void showContent() {
        errorView.setVisibility(View.GONE);
        swipeRefresh.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
    }
}
