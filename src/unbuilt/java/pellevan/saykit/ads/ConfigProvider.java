package pellevan.saykit.ads;

/**
 * Source of the IdProvider. IdHolder2 reads its id once at construction.
 */
public interface ConfigProvider {

    IdProvider getIdProvider();

    /** The app config, supplied together with the event reporter. */
    AppConfig getConfig();

    ReportingTag getEventReporter();
}
