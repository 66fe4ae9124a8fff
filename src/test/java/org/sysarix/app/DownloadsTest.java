/*
 * Robolectric tests of the activity's downloads: setUp registers the MIME types that the expected
 * names need, starts the activity online and takes the download listener from its WebView. Each
 * test drives a download through that listener, through the activity's own entry points or through
 * the page's JavaScript bridge. It then checks what reached the shadow DownloadManager, the shadow
 * content resolver's MediaStore rows, the latest toast or the WebView's last evaluated script.
 * Only the newest request, insert and toast are read, so each check concerns the call just before
 * it.
 */
package org.sysarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebViewClient;

import app.web.navigation.JsBridge;
import app.web.navigation.PendingRemote;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private MainActivity activity;
    private DownloadListener listener;

    @Before
    public void setUp() {
        // Registers the three extension and MIME pairs whose extensions the expected file names
        // end in, so that ContextHelpers.fileNameFor can find them.
        for (String[] type : new String[][] {{"pdf", "application/pdf"}, {"png", "image/png"}, {"txt", "text/plain"}}) {
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(type[0], type[1]);
        }
        activity = Host.start(true).get();
        // The listener that the activity set on its WebView; the tests call it the way the WebView
        // would when a page starts a download.
        listener = shadowOf(activity.webView).getDownloadListener();
    }

    /**
     * The request queued last, read at index count minus one, which is the one made by the most
     * recent download call.
     */
    private ShadowDownloadManager.ShadowRequest lastRequest() {
        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        return shadowOf(manager.getRequest(manager.getRequestCount() - 1));
    }

    @Test
    public void remoteFileIsQueuedWithCookiesAndUserAgent() {
        // A cookie for the portal, which must come back as the Cookie header of the queued
        // request.
        CookieManager.getInstance().setCookie("https://portal.example", "sid=42");
        // The name has no extension and the type carries a parameter; fileNameFor cuts the type at
        // ; and trims it to application/pdf, which gives pdf and so Q3 report.pdf.
        listener.onDownloadStart("https://portal.example/files/report", "Agent/1",
                "attachment; filename=\"Q3 report\"", "application/pdf; charset=x", 10);
        ShadowDownloadManager.ShadowRequest request = lastRequest();
        assertEquals("Q3 report.pdf", request.getTitle().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/Q3 report.pdf"));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "Agent/1")));
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());

        // other.test is not a portal host, so nothing is queued for it and the failure toast
        // shows.
        listener.onDownloadStart("https://other.test/file.pdf", "Agent/1", null, "application/pdf", 10);
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Calls startDownload directly with application/pdf, so any name without an extension ends in
     * .pdf.
     */
    private String titleFor(String url, String disposition) {
        activity.startDownload(new PendingRemote(url, "Agent/1", disposition, "application/pdf"));
        return lastRequest().getTitle().toString();
    }

    @Test
    public void fileNameRules() {
        String url = "https://portal.example/docs/guide";
        // The filename* form is percent-decoded as UTF-8: %C3%AF becomes ï and %20 becomes a
        // space.
        assertEquals("naïve plan.pdf", titleFor(url, "attachment; filename*=UTF-8''na%C3%AFve%20plan.pdf"));
        // filename* is matched in any case and wins over filename; the quotes around its value are
        // dropped.
        assertEquals("x.pdf", titleFor(url, "attachment; FILENAME*=utf-8''\"x.pdf\"; filename=\"y.pdf\""));
        // An unquoted value ends at the next ;, and because plain.txt already has an extension no
        // .pdf is added.
        assertEquals("plain.txt", titleFor(url, "attachment; filename=plain.txt; size=3"));
        // safeFileName turns / and : into _, and .pdf is added after that.
        assertEquals("a_b_c.pdf", titleFor(url, "attachment; filename=\"a/b:c\""));
        // A value made only of quote marks yields no name, so the last segment of the URL path,
        // guide, is used.
        assertEquals("guide.pdf", titleFor(url, "attachment; filename=\"\"\""));
        // The path ends in /, so its last segment is empty; with no disposition either, the name
        // falls back to download.
        assertEquals("download.pdf", titleFor("https://portal.example/docs/", null));
        // A blank name trims to nothing, and safeFileName turns it into download.
        assertEquals("download.pdf", titleFor(url, "attachment; filename=\"  \""));
    }

    /** Robolectric's content resolver gives the next insert the id 1 and this stream. */
    private ByteArrayOutputStream expectMediaStoreWrite() {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The stream is registered for the row URI that the insert will return, so whatever the
        // activity writes to that row lands in written.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), written);
        return written;
    }

    private ContentValues lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(activity.getContentResolver()).getInsertStatements();
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    @Test
    public void base64DataUrlIsSavedThroughMediaStore() {
        ByteArrayOutputStream written = expectMediaStoreWrite();
        // A data URL carries no name, so download is used and png comes from image/png; the
        // payload decodes to hello.
        listener.onDownloadStart("data:image/png;base64,aGVsbG8=", "Agent/1", null, null, 5);
        assertEquals("hello", written.toString());
        assertEquals("download.png", lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", lastInsert().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        List<ShadowContentResolver.UpdateStatement> updates = shadowOf(activity.getContentResolver()).getUpdateStatements();
        // The last update sets IS_PENDING to 0, which publishes the row only after its bytes are
        // written.
        assertEquals(0, (int) updates.get(updates.size() - 1).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badDataUrlsFail() {
        // A data URL without ;base64 is refused.
        listener.onDownloadStart("data:text/plain,hello", "Agent/1", null, null, 5);
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        // Clears the recorded toasts so that the next check cannot pass on the previous failure
        // toast.
        ShadowToast.reset();
        listener.onDownloadStart("data:text/plain;base64,@@not base64@@", "Agent/1", null, null, 5);
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        // One byte past 8 MiB gets the too-large message and no failure toast.
        String large = Base64.encodeToString(new byte[8 * 1024 * 1024 + 1], Base64.NO_WRAP);
        listener.onDownloadStart("data:application/zip;base64," + large, "Agent/1", null, null, 5);
        assertEquals(activity.getString(R.string.download_too_large), ShadowToast.getTextOfLatestToast());
        // None of the three refused URLs created a MediaStore row.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void blobUrlIsFetchedInTheInAppPage() {
        // A blob URL can only be read inside the page that made it, so for a portal page the
        // activity runs a script there.
        listener.onDownloadStart("blob:https://portal.example/1-2", "Agent/1", null, null, 5);
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        // The URL is embedded as a JSON string literal, so quotes in it cannot break the script.
        String quoted = JSONObject.quote("blob:https://portal.example/1-2");
        assertTrue(script.startsWith("(function(){\n  try {\n    fetch(" + quoted + ").then("));
        assertTrue(script.endsWith("\n})();"));

        // After this load the current page is no longer a portal page, so a blob download from it
        // fails.
        activity.webView.loadUrl("https://other.test/");
        listener.onDownloadStart("blob:https://other.test/3", "Agent/1", null, null, 5);
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgeSavesAndReportsOnTheMainThread() {
        // The bridge object that the activity exposes to the page under this name.
        JsBridge bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("SysaRixAndroid");
        ByteArrayOutputStream written = expectMediaStoreWrite();
        bridge.saveBase64File("notes", "text/plain", "aGk=");
        // The save is posted to the main thread, so nothing is written until the looper runs.
        assertEquals(0, written.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hi", written.toString());
        // The name notes gets txt from text/plain.
        assertEquals("notes.txt", lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        // The failure report is posted to the main thread too, so the toast shows only after idle.
        bridge.reportDownloadFailed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());

        // A page that left the app by the time the task runs saves nothing.
        bridge.saveBase64File("late", "text/plain", "aGk=");
        activity.webView.loadUrl("https://other.test/");
        shadowOf(Looper.getMainLooper()).idle();
        // Only the notes row exists; the late save found a non-portal page and inserted nothing.
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }

    /** Answers the storage permission request the way the framework delivers it. */
    private void answerPermission(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must be for WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Delivers the answer through the activity's own permission result path, reached by
        // reflection, so the launcher registered for that request code gets it.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
    }

    @Test
    public void api28WaitsForStoragePermission() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Forces API 28, where this test expects a save to wait for the storage permission; the
        // finally block restores the real level for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            listener.onDownloadStart("https://portal.example/a.pdf", "Agent/1", null, "application/pdf", 1);
            answerPermission(false);
            assertEquals(activity.getString(R.string.storage_permission_needed), ShadowToast.getTextOfLatestToast());
            // After a denial only the permission toast shows, and no request is queued.
            assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());

            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            downloads.mkdirs();
            // A one-byte report.pdf already exists, so the save below must pick another name.
            Files.write(new File(downloads, "report.pdf").toPath(), new byte[] {1});
            // This save also waits on the permission request that is answered on the next line.
            activity.handleBase64Download("report.pdf", "application/pdf", "aGVsbG8=");
            answerPermission(true);
            assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
            File[] saved = downloads.listFiles((dir, name) -> name.matches("report-\\d+\\.pdf"));
            assertEquals(1, saved.length);
            assertEquals("hello", new String(Files.readAllBytes(saved[0].toPath())));
            // The existing file keeps its single byte, while the new bytes went to
            // report-<digits>.pdf.
            assertEquals(1, new File(downloads, "report.pdf").length());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void downloadHookRunsOnInAppPagesOnly() throws Exception {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // A page outside the portal gets no script at all.
        client.onPageFinished(activity.webView, "https://other.test/");
        assertNull(shadowOf(activity.webView).getLastEvaluatedJavascript());
        client.onPageFinished(activity.webView, "https://portal.example/home");
        String hook;
        try (InputStream in = activity.getAssets().open("download_hook.js")) {
            hook = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // On a portal page the evaluated script is exactly the download_hook.js asset.
        assertEquals(hook, shadowOf(activity.webView).getLastEvaluatedJavascript());
    }
}
