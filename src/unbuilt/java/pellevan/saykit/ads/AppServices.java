/*
 * Exposes a reporter, a logger and a config; ForwardingAppServices forwards each one.
 */
package pellevan.saykit.ads;

public interface AppServices {
    Reporter getReporter();

    ReportingTag getLogger();

    SessionStoreHost getConfig();
}
