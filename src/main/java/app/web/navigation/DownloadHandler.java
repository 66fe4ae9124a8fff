/*
 * Handles WebView download requests by URL kind. blob: URLs are fetched inside the page by
 * injected JavaScript that answers through the JS bridge with base64 data; data: URLs marked
 * base64 go straight to the activity's base64 handler; any other URL must classify as in-app and
 * is then started as a remote download, asking for storage permission first on API 28 and below.
 * Every rejected case ends with the download_failed toast. The only state written is the
 * activity's pendingDownload, which PermissionCallback later clears and consumes.
 */
package app.web.navigation;

import android.os.Build;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import collections.EmptyItems;
import collections.IterableHelpers;
import collections.IterableJoins;
import compat.ContextHelpers;
import org.json.JSONObject;
import org.sysarix.app.MainActivity;
import org.sysarix.app.R;
import text.LineIterator;
import text.StringChecks;
import text.StringTools;
import util.ListFactory;

/**
 * Dispatches downloads to the correct strategy.
 */
public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
        // Only the data: branch assigns this.
        String resolvedMime = null;
        if (StringChecks.startsWith(url, "blob:", true)) {
            final WebView currentView = activity.webView;
            // A blob URL belongs to the page that made it, so it is fetched only while the page
            // currently shown passes the in-app check.
            if (!UrlPolicy.opensInApp(currentView.getUrl())) {
                activity.showToast(R.string.download_failed);
                return;
            }

            // JSONObject.quote yields a double-quoted, escaped string literal, so the URL can be
            // spliced into the script as fetch's argument.
            final String quotedUrl = JSONObject.quote(url);
            final WebView webView = activity.webView;
            // The script fetches the blob, reads it as a data URL, keeps only the text after the
            // first comma (the base64 payload) and passes it to saveBase64File under the name
            // download with the blob's type or application/octet-stream; a rejected fetch or a
            // thrown error calls reportDownloadFailed instead. Both calls are skipped when the
            // page has no bridge object.
            final String script = "\n            (function(){\n              try {\n                fetch(" + quotedUrl
                    + ").then(function(response){ return response.blob(); }).then(function(blob){\n                  var reader = new FileReader();\n                  reader.onloadend = function(){\n                    var result = String(reader.result || \"\");\n                    var comma = result.indexOf(\",\");\n                    var data = comma >= 0 ? result.substring(comma + 1) : result;\n                    if (window.SysaRixAndroid) {\n                      window.SysaRixAndroid.saveBase64File(\"download\", blob.type || \"application/octet-stream\", data);\n                    }\n                  };\n                  reader.readAsDataURL(blob);\n                }).catch(function(){\n                  if (window.SysaRixAndroid) window.SysaRixAndroid.reportDownloadFailed();\n                });\n              } catch (e) {\n                if (window.SysaRixAndroid) window.SysaRixAndroid.reportDownloadFailed();\n              }\n            })();\n            ";

            // Remove blank first/last lines and the indent common to all non-blank lines.
            final Iterator lineIterator = new LineIterator(script);
            final List lines;
            // Collects all lines into one list; the empty and single-line cases avoid allocating
            // an ArrayList.
            if (!lineIterator.hasNext()) {
                lines = EmptyItems.INSTANCE;
            } else {
                final Object firstLine = lineIterator.next();
                if (!lineIterator.hasNext()) {
                    lines = ListFactory.singleton(firstLine);
                } else {
                    final ArrayList allLines = new ArrayList<>();
                    allLines.add(firstLine);
                    while (lineIterator.hasNext()) {
                        allLines.add(lineIterator.next());
                    }
                    lines = allLines;
                }
            }

            // Blank lines are left out of the indent search, otherwise the empty first line would
            // force the common indent to 0.
            final ArrayList<String> nonBlankLines = new ArrayList<>();
            for (final Object line : lines) {
                if (!StringTools.isBlank((String) line)) {
                    nonBlankLines.add((String) line);
                }
            }

            final ArrayList<Integer> indents = new ArrayList<>(IterableHelpers.sizeHint(nonBlankLines));
            for (final String line : nonBlankLines) {
                final int length = line.length();
                // Counts leading whitespace; a line made only of whitespace gets its full length
                // as its indent.
                int indent = 0;
                while (true) {
                    if (indent >= length) {
                        indent = -1;
                        break;
                    }
                    final char ch = line.charAt(indent);
                    if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                        break;
                    }
                    indent++;
                }

                if (indent == -1) {
                    indent = line.length();
                }

                indents.add(indent);
            }

            final Iterator<Integer> indentIterator = indents.iterator();
            Integer minIndent;
            // With no non-blank lines the minimum is null, and the common indent then falls back
            // to 0.
            if (!indentIterator.hasNext()) {
                minIndent = null;
            } else {
                minIndent = indentIterator.next();
                while (indentIterator.hasNext()) {
                    final Integer nextIndent = indentIterator.next();
                    if (minIndent.compareTo(nextIndent) > 0) {
                        minIndent = nextIndent;
                    }
                }
            }

            // For this script the outermost lines, such as the opening function line and the
            // closing one, start with 12 spaces and deeper lines with more, so commonIndent is 12
            // and a line of 14 spaces plus try { becomes two spaces plus try {.
            final int commonIndent;
            if (minIndent != null) {
                commonIndent = minIndent;
            } else {
                commonIndent = 0;
            }
            final int scriptLength = script.length();
            final int lastIndex = lines.size() - 1;
            final ArrayList<String> trimmedLines = new ArrayList<>();
            int index = 0;
            for (final Object item : lines) {
                final int nextIndex = index + 1;
                if (index < 0) {
                    throw new ArithmeticException("Index overflow has happened.");
                }

                final String line = (String) item;
                final String trimmed;
                // Only the first and last lines may be dropped, and only when blank; here that
                // removes the leading empty line and the trailing line of 12 spaces, while blank
                // lines in the middle are kept.
                if (index != 0 && index != lastIndex || !StringTools.isBlank(line)) {
                    if (commonIndent < 0) {
                        final String message = "Requested character count " + commonIndent + " is less than zero.";
                        throw new IllegalArgumentException(message);
                    }

                    // Drops at most the line's own length, so a short blank line becomes empty
                    // instead of making substring throw.
                    int dropCount = line.length();
                    if (commonIndent <= dropCount) {
                        dropCount = commonIndent;
                    }
                    trimmed = line.substring(dropCount);
                } else {
                    trimmed = null;
                }

                if (trimmed != null) {
                    trimmedLines.add(trimmed);
                }
                index = nextIndex;
            }

            // The original length is an upper bound, since trimming only removes characters.
            final StringBuilder builder = new StringBuilder(scriptLength);
            IterableJoins.joinTo(trimmedLines, builder, "\n", "", "", "...", null);
            // The callback is null because results come back through the bridge rather than from
            // evaluateJavascript.
            webView.evaluateJavascript(builder.toString(), null);
            return;
        }

        if (StringChecks.startsWith(url, "data:", true)) {
            // Looks for the comma ending the header, searching from index 6.
            final int commaIndex = StringTools.indexOf(url, ',', 6);
            // Any index below 5 is treated as no usable header.
            if (commaIndex < 5) {
                activity.showToast(R.string.download_failed);
                return;
            }

            // For data:image/png;base64,AAAA the header is image/png;base64 and splitting on ;
            // gives image/png and base64.
            final String header = url.substring(5, commaIndex);
            final List parts = StringTools.split(header, new char[]{';'});
            if (!parts.isEmpty()) {
                for (final String part : (List<String>) parts) {
                    // The payload is handled only when some header part equals base64 ignoring
                    // case; any other data: URL falls through to the failure toast.
                    if (part == null ? false : part.equalsIgnoreCase("base64")) {
                        if (mimeType != null) {
                            // The listener's type loses its parameters and spaces, so image/png;
                            // charset=x becomes image/png.
                            resolvedMime = StringTools.trim(StringTools.substringBefore(mimeType, ';')).toString();
                        }

                        if (resolvedMime == null) {
                            resolvedMime = "";
                        }

                        // With no usable listener type the header's first part is used, then
                        // application/octet-stream; for the example above a null mimeType gives
                        // image/png.
                        if (StringTools.isBlank(resolvedMime)) {
                            final String headerMime = StringTools.substringBefore(header, ';');
                            resolvedMime = StringTools.isBlank(headerMime) ? "application/octet-stream" : headerMime;
                        }

                        final String fileName = ContextHelpers.fileNameFor("download", resolvedMime);
                        // The payload after the comma is passed still base64-encoded.
                        final String payload = url.substring(commaIndex + 1);
                        activity.handleBase64Download(fileName, resolvedMime, payload);
                        return;
                    }
                }
            }

            activity.showToast(R.string.download_failed);
            return;
        }

        final UrlDecision decision = UrlPolicy.classify(url);
        if (decision.kind != DecisionKind.IN_APP) {
            activity.showToast(R.string.download_failed);
            return;
        }

        // Uses the URL returned by the classification rather than the raw listener argument.
        final PendingRemote pending = new PendingRemote(decision.url, userAgent, contentDisposition, mimeType);
        // On API 28 and below a result other than 0 (not granted) parks the request and asks for
        // the write permission; PermissionCallback then starts or discards it. There is one slot,
        // so a second request before the answer replaces the first.
        if (Build.VERSION.SDK_INT <= 28 && ContextHelpers.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            activity.pendingDownload = pending;
            activity.permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            return;
        }

        activity.startDownload(pending);
    }
}
