/*
 * What handleUrlNavigation does with a URL. The order is read by the switch there, by ordinal.
 */
package app.web.navigation;

public enum DecisionKind {
    /** Stays in the WebView. */
    IN_APP,
    /** Opens in a Custom Tab. */
    CUSTOM_TAB,
    /** Is handed to another app. */
    EXTERNAL_APP,
    /** Is not opened at all. */
    BLOCKED,
    /** A data:image URL, shown in the WebView. */
    DATA_IMAGE
}
