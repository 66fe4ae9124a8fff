/*
 * Robolectric tests for file upload, sharing, back navigation and activity recreation in
 * MainActivity. FileInput stands in for a page's file input, and Answers records each value the
 * activity hands back to the page. Both go through the WebChromeClient that the activity
 * installed. Results are then fed back through the shadow activity's result delivery, and the test
 * checks how many answers each callback got and what they held.
 */
package org.sysarix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageActionsTest {
    /** The chooser parameters a page's input type=file gives. */
    private static final class FileInput extends WebChromeClient.FileChooserParams {
        /**
         * Single-file open mode with any type accepted and no capture, the plainest chooser a page
         * can request.
         */
        public int getMode() {
            return MODE_OPEN;
        }

        public String[] getAcceptTypes() {
            return new String[] {"*/*"};
        }

        public boolean isCaptureEnabled() {
            return false;
        }

        public CharSequence getTitle() {
            return null;
        }

        public String getFilenameHint() {
            return null;
        }

        /**
         * The activity may launch this intent, and the upload test expects a GET_CONTENT request
         * among the activities started for a result.
         */
        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        }
    }

    /** A page's callback, recording every answer it gets. */
    private static final class Answers implements ValueCallback<Uri[]> {
        /**
         * One entry per call, so the list's size shows how many times the page was answered.
         */
        final List<Uri[]> values = new ArrayList<>();

        public void onReceiveValue(Uri[] value) {
            values.add(value);
        }
    }

    /**
     * Opens a chooser as if a page had clicked its file input, and returns the recorder for that
     * request.
     */
    private static Answers chooseFile(MainActivity activity) {
        Answers answers = new Answers();
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, answers, new FileInput());
        return answers;
    }

    @Test
    public void uploadDeliversPickedFileOrNullOnce() {
        MainActivity activity = Host.start(true).get();
        Host.webViewProvider();
        // Opening a second chooser while one is pending answers the older one with null exactly
        // once.
        Answers older = chooseFile(activity);
        Answers picked = chooseFile(activity);
        assertEquals(1, older.values.size());
        assertNull(older.values.get(0));

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        Uri file = Uri.parse("content://files/report.pdf");
        // A successful pick delivers a one-element array holding the returned data URI, and the
        // activity then clears its pending callback.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, picked.values.size());
        assertArrayEquals(new Uri[] {file}, picked.values.get(0));
        assertNull(activity.filePathCallback);

        // A cancelled result answers the newest chooser with null. The earlier request intent is
        // used again to deliver it, and the first callback still has its single answer.
        Answers cancelled = chooseFile(activity);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.values.size());
        assertNull(cancelled.values.get(0));
        assertEquals(1, older.values.size());
    }

    @Test
    public void shareSendsInAppAddressOnly() {
        MainActivity activity = Host.start(true).get();
        activity.shareButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_chooser), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the send intent; its text is the current portal address and its
        // subject is the app name.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("https://portal.example/login", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));

        // Once the WebView is on a non-portal page, sharing starts nothing and shows a toast
        // instead.
        activity.webView.loadUrl("https://other.test/");
        activity.shareButton.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.share_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInHistoryThenLeaves() {
        MainActivity activity = Host.start(true).get();
        shadowOf(activity.webView).pushEntryToHistory("https://portal.example/login");
        shadowOf(activity.webView).pushEntryToHistory("https://portal.example/account");
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With two history entries, back calls goBack once and the activity keeps running.
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertEquals("https://portal.example/login", activity.webView.getUrl());
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // The goBack count stays at 1: at the first entry, back does not go back again but
        // finishes the activity.
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoreKeepsAllowedPageAndReplacesOthers() {
        ActivityController<MainActivity> controller = Host.start(true);
        MainActivity first = controller.get();
        shadowOf(first.webView).pushEntryToHistory("https://portal.example/account");
        Answers pending = chooseFile(first);
        // Recreation destroys the first activity, which must answer its open chooser with null and
        // remove the JavaScript bridge it added.
        controller.recreate();
        // The old activity answered its chooser and removed its bridge.
        assertNull(pending.values.get(0));
        assertNull(shadowOf(first.webView).getJavascriptInterface("SysaRixAndroid"));
        // A portal page in history is restored as it was.
        assertEquals("https://portal.example/account", controller.get().webView.getUrl());

        shadowOf(controller.get().webView).pushEntryToHistory("https://other.test/");
        controller.recreate();
        // When the restored page is outside the portal, the new activity loads the login page
        // instead.
        assertEquals("https://portal.example/login", shadowOf(controller.get().webView).getLastLoadedUrl());
    }
}
