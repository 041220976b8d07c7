/*
 * Supplies the analytics tag and the installer information a component needs.
 */
package pellevan.saykit.ads;

public interface InstallerDependencies {
    ReportingTag getAnalytics();

    InstallerInfoProvider getInstallerInfo();
}
