/*
 * Three reasons the page cannot load; refresh passes OFFLINE to showErrorState.
 */
package app.web.navigation;

/**
 * Why the app cannot show the page.
 */
public enum ConnectionState {
    OFFLINE,
    INSECURE,
    FAILED
}
