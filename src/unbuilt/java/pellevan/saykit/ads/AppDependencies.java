/*
 * Declares the getters through which app code reaches shared components; it holds no state, needs
 * no call order, and each implementation decides what every getter returns.
 */
package pellevan.saykit.ads;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.platform.CurrentDuration;

/**
 * Shared app components: clocks, user data, logging, storage, serialization, HTTP client and live
 * updates.
 */
public interface AppDependencies {
    AppInfo getAppInfo();

    DispatcherProvider getCoroutineContexts();

    CurrentDateTime getCurrentDateTime();

    CurrentDuration getCurrentDuration();

    UserHolder getUserHolder();

    DataCollector getDataCollector();

    IdentifierProvider getIdentifierProvider();

    UserSettings getUserSettings();

    Logger getLogger();

    SessionTracker getSessionTracker();

    /**
     * Some getter names differ from their types: getStorage returns a ReportingTag, getMarker an
     * ErrorReporter and getSessionHistory a LiveUpdatesManager.
     */
    ReportingTag getStorage();

    ErrorReporter getMarker();

    SerializerHolder getSerializer();

    HttpClientHolder getHttpClient();

    LiveUpdatesManager getSessionHistory();
}
