/*
 * Forwards the three AppServices getters to the AppComponent passed in. That component must
 * implement AppServices for the assignment to compile.
 */
package pellevan.saykit.ads;

public final class ForwardingAppServices implements AppServicesMarker, AppServices {

    public final AppServices delegate;

    public ForwardingAppServices(AppComponent appComponent) {
        this.delegate = appComponent;
    }

    @Override
    public Reporter getReporter() {
        return this.delegate.getReporter();
    }

    @Override
    public ReportingTag getLogger() {
        return this.delegate.getLogger();
    }

    @Override
    public SessionStoreHost getConfig() {
        return this.delegate.getConfig();
    }
}
