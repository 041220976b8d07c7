package pellevan.saykit.ads;

/**
 * Supplies the app config together with the event reporter.
 */
public interface ConfigProvider {
   AppConfig getConfig();

   ReportingTag getEventReporter();
}
