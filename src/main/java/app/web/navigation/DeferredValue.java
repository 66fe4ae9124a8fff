/*
 * Produces a value on demand for one of three jobs chosen at construction, casting owner to the
 * type that job needs: MainActivity for types 0 and 1, WebView for any other. A mismatched owner
 * throws ClassCastException only when produce is called. Checked I/O errors from reading the asset
 * leave unwrapped through sneakyThrow.
 */
package app.web.navigation;

import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

import functions.Producer;
import io.CloseHelper;
import org.sysarix.app.MainActivity;
import org.sysarix.app.R;
import text.CharsetDefaults;
import values.Empty;

/**
 * Value source for the activity: type 0 reports a failed download, 1 loads the download hook script,
 * any other type tells whether the WebView's current URL opens in the app.
 */
public final class DeferredValue implements Producer {
    public final int type;
    public final KeyEvent.Callback owner;

    /**
     * Owner is typed only as KeyEvent.Callback, which both an activity and a view implement, so
     * one class can serve all three roles.
     */
    public DeferredValue(final KeyEvent.Callback owner, final int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final Object produce() {
        try {
            return switch (type) {
                case 0 -> {
                    ((MainActivity) owner).showToast(R.string.download_failed);
                    // Yields Empty.VALUE, so this type suits callers that ignore the result.
                    yield Empty.VALUE;
                }
                case 1 -> {
                    final MainActivity activity = (MainActivity) owner;
                    // Reads the whole asset into one string in 8192-char chunks, decoding with
                    // CharsetDefaults.primary.
                    final InputStream stream = activity.getAssets().open("download_hook.js");
                    final Charset charset = CharsetDefaults.primary;
                    final InputStreamReader streamReader = new InputStreamReader(stream, charset);
                    final BufferedReader reader = new BufferedReader(streamReader, 8192);
                    final String script;
                    try {
                        final StringWriter writer = new StringWriter();
                        final char[] buffer = new char[8192];
                        int read = reader.read(buffer);
                        // Loops until read returns -1 at end of stream, writing only the count
                        // actually read each time.
                        while (read >= 0) {
                            writer.write(buffer, 0, read);
                            read = reader.read(buffer);
                        }

                        script = writer.toString();
                    } catch (Throwable error) {
                        try {
                            throw error;
                        } finally {
                            CloseHelper.closeFinally(reader, error);
                        }
                    }
                    // The success path closes the reader here instead; closing the BufferedReader
                    // also closes the reader and asset stream it wraps.
                    reader.close();
                    yield script;
                }
                default -> {
                    final WebView view = (WebView) owner;
                    yield UrlPolicy.opensInApp(view.getUrl());
                }
            };
        } catch (IOException error) {
            throw sneakyThrow(error);
        }
    }

    // Lets I/O errors through unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
