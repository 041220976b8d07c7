/*
 * Supplies what ad SDK code needs: primary and secondary ads settings, a config holder, a logger,
 * a notifier, the context, dispatchers, system info, an ads config, session history and reporting
 * objects.
 */
package pellevan.saykit.ads;

import android.content.Context;

import pellevan.shared.platform.SystemInfo;

public interface SdkDependencies {
    AdsSettingsProvider getPrimaryAdsSettings();

    ConfigHolder2 getConfigHolder();

    Logger getLogger();

    SessionStoreProvider getNotifier();

    Context getContext();

    DispatcherProvider getCoroutineContexts();

    SystemInfo getSystemInfo();

    AdsConfig getAnalytics();

    LiveUpdatesManager getSessionHistory();

    AdsSettingsProvider getSecondaryAdsSettings();

    ReportingTag getStorage();

    ErrorReporter getMarker();
}
