package pellevan.saykit.ads;

/**
 * Opens links for the SDK. BrowserLauncher is the one that opens a URL in the browser or store.
 */
public interface UrlOpener {
}
