package pellevan.saykit.ads;

/**
 * Supplies a URL opener and access to purchases for its implementers.
 */
public interface UrlOpenerProvider {
    UrlOpener getUrlOpener();

    Purchases getPurchases();
}
