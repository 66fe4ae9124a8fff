/*
 * Wraps three single platform calls added in API 26: setting a configuration's color mode,
 * clipping a rect out of a canvas, and turning on WebView Safe Browsing.
 */
package app.web.navigation;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.webkit.WebSettings;

public abstract class CompatHelpers {
    public static void setColorMode(final Configuration configuration, final int colorMode) {
        configuration.colorMode = colorMode;
    }

    public static void clipOut(final Canvas canvas, final RectF rect) {
        canvas.clipOutRect(rect);
    }

    public static void enableSafeBrowsing(final WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }
}
