/*
 * Carries one page-supplied base64 download to the main thread and, when run, forwards it
 * unchanged to the activity's base64 handler.
 */
package app.web.navigation;

import org.sysarix.app.MainActivity;

/**
 * Posted to the main thread by {@link JsBridge}; hands a base64 download from the page to the activity
 * only while the bridge's page check passes.
 */
public final class SaveBase64Task implements Runnable {
    public final JsBridge bridge;

    public final String fileName;
    public final String mimeType;
    public final String data;

    public SaveBase64Task(final JsBridge bridge, final String fileName, final String mimeType, final String data) {
        this.bridge = bridge;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.data = data;
    }

    @Override
    public final void run() {
        // The check runs when the task executes rather than when it was posted, so a page change
        // in between drops the save; the provider must yield a Boolean or the cast throws.
        if (!(boolean) bridge.pageCheck.produce()) return;
        bridge.callback.activity.handleBase64Download(fileName, mimeType, data);
    }
}
