/*
 * Forwards the URL opener and purchases lookups to the app component it wraps, keeping no state of
 * its own.
 */
package pellevan.saykit.ads;

public final class UrlOpenerDelegate implements UrlOpenerFeature, UrlOpenerProvider {

    public final UrlOpenerProvider delegate;

    public UrlOpenerDelegate(AppComponent appComponent) {
        this.delegate = appComponent;
    }

    @Override
    public UrlOpener getUrlOpener() {
        return this.delegate.getUrlOpener();
    }

    @Override
    public Purchases getPurchases() {
        return this.delegate.getPurchases();
    }
}
