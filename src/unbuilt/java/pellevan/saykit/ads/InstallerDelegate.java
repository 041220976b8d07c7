/*
 * Forwards analytics and installer info to the wrapped dependencies. The constructor takes
 * AdDependencies and stores it as InstallerDependencies, so AdDependencies must also be an
 * InstallerDependencies.
 */
package pellevan.saykit.ads;

public final class InstallerDelegate implements EventMarker, InstallerDependencies {
    public final InstallerDependencies delegate;

    @Override
    public ReportingTag getAnalytics() {
        return delegate.getAnalytics();
    }

    @Override
    public InstallerInfoProvider getInstallerInfo() {
        return delegate.getInstallerInfo();
    }

    public InstallerDelegate(AdDependencies delegate) {
        this.delegate = delegate;
    }
}
