/*
 * UrlPolicy's answer for one URL: what to do with it, the URL to use, and whether that URL was
 * rewritten from the one asked about.
 */
package app.web.navigation;

public final class UrlDecision {
    public final DecisionKind kind;
    public final String url;
    public final boolean rewrite;

    public UrlDecision(final DecisionKind kind, final String url, final boolean rewrite) {
        this.kind = kind;
        this.url = url;
        this.rewrite = rewrite;
    }
}
