/*
 * Groups the shared services a component can draw on: analytics, crash reporting, registry,
 * dispatchers, current duration, file and preference storage, task queue, serializer, HTTP client
 * and session provider.
 */
package pellevan.saykit.ads;

import pellevan.shared.platform.CurrentDuration;

public interface ComponentProvider {
    Tagged getTagged();

    Tracker getTracker();

    NoopMarker getNoopMarker();

    ReportingTag getAnalytics();

    ErrorReporter getCrashlytics();

    Registry getRegistry();

    DispatcherProvider getCoroutineContexts();

    CurrentDuration getCurrentDuration();

    FileStore getFileStore();

    TaskQueue getQueue();

    MarkerOne getMarkerOne();

    PreferencesStore getPreferencesStore();

    SerializerHolder getSerializer();

    HttpClientHolder getHttpClient();

    SessionProvider getSessionProvider();
}
