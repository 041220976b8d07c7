/*
 * Reads the id from the component's IdProvider once, at construction, and getId returns that
 * stored value afterwards.
 */
package pellevan.saykit.ads;

public final class IdHolder2 implements ConfigProvider {

    public final ConfigProvider delegate;

    public final String id;

    public IdHolder2(AppComponent appComponent) {
        this.delegate = appComponent;
        // The provider must be an IdProviderImpl, or construction throws ClassCastException.
        this.id = ((IdProviderImpl) getIdProvider()).getId();
    }

    @Override
    public IdProvider getIdProvider() {
        return this.delegate.getIdProvider();
    }

    public final String getId() {
        return this.id;
    }
}
