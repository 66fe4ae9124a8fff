/*
 * Decides where a URL may open. Only the portal, https://portal.example and its subdomains, stays
 * in the app; its http form is rewritten to https. Other web addresses open in a Custom Tab,
 * tel:, mailto:, sms: and geo: go to another app, data:image URLs are shown, and everything else
 * is blocked.
 */
package app.web.navigation;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import text.StringChecks;

public final class UrlPolicy {
    private static final String PORTAL_HOST = "portal.example";

    private UrlPolicy() {
    }

    public static UrlDecision classify(final String url) {
        if (isDataImage(url)) {
            return new UrlDecision(DecisionKind.DATA_IMAGE, url, false);
        }
        final URI uri = parse(url);
        final String scheme = uri == null || uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        switch (scheme) {
            case "https":
            case "http":
                if (uri.getHost() == null) {
                    break;
                }
                if (!isPortalHost(uri.getHost())) {
                    return new UrlDecision(DecisionKind.CUSTOM_TAB, url, false);
                }
                final boolean rewrite = scheme.equals("http");
                // An http URL keeps everything after its four-letter scheme behind https.
                return new UrlDecision(DecisionKind.IN_APP, rewrite ? "https" + url.substring(4) : url, rewrite);
            case "tel":
            case "mailto":
            case "sms":
            case "geo":
                return new UrlDecision(DecisionKind.EXTERNAL_APP, url, false);
            default:
                break;
        }
        return new UrlDecision(DecisionKind.BLOCKED, url, false);
    }

    public static boolean opensInApp(final String url) {
        return url != null && classify(url).kind == DecisionKind.IN_APP;
    }

    public static boolean isKnownHost(final String url) {
        final URI uri = parse(url);
        return uri != null && uri.getHost() != null && isPortalHost(uri.getHost());
    }

    public static boolean isDataImage(final String url) {
        return url != null && StringChecks.startsWith(url, "data:image/", true);
    }

    private static boolean isPortalHost(final String host) {
        final String lower = host.toLowerCase(Locale.ROOT);
        return lower.equals(PORTAL_HOST) || lower.endsWith("." + PORTAL_HOST);
    }

    private static URI parse(final String url) {
        if (url == null) {
            return null;
        }
        try {
            return new URI(url);
        } catch (final URISyntaxException error) {
            return null;
        }
    }
}
