package pellevan.saykit.ads;

/**
 * Supplies the URL opener.
 */
public interface UrlDependencies {
    UrlOpener getUrlOpener();
}
