/*
 * Supplies a crash reporter together with an event store.
 */
package pellevan.saykit.ads;

public interface CrashReportingSource {
    ErrorReporter getCrashlytics();

    EventStore getEventStore();
}
