/*
 * Supplies a logger, an analytics tag, a crash reporter and a Firebase provider.
 */
package pellevan.saykit.ads;

public interface SessionDependencies2 {
    Logger getLogger();

    ReportingTag getAnalytics();

    ErrorReporter getCrashlytics();

    FirebaseProvider getFirebase();
}
