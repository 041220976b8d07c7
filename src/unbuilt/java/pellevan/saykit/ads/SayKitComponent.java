/*
 * Declares the no-argument getters through which ads code reaches its shared services: ad loading
 * and registry, network, geo and session state, analytics, crash reporting, remote and local
 * configuration, time sources and a coroutine scope.
 */
package pellevan.saykit.ads;

import kotlinx.coroutines.CoroutineScope;

import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

/**
 * Accessors for the ads subsystem's services. Several getter names differ from their types:
 * getTracker returns InterstitialHolder and getDisplayState returns ContextSource.
 */
public interface SayKitComponent {
    InterstitialHolder getTracker();

    /**
     * Returns CatalogueComponent, not a web-settings type.
     */
    CatalogueComponent getWebSettings();

    InterstitialState getInterstitialTracker();

    AdsLoader getAdsLoader();

    NetworkState getNetworkState();

    SessionTimer getSessionTimer();

    ReportingTag getAnalytics();

    ConfigHolder2 getRemoteConfig();

    EventQueue getEventQueue();

    /**
     * Returns EventCounterSource despite the purchase name.
     */
    EventCounterSource getPurchaseSource();

    ErrorReporter getCrashlytics();

    ContextSource getDisplayState();

    CoroutineScope getScope();

    CurrentDateTime getCurrentDateTime();

    CurrentDuration getCurrentDuration();

    TimeDiffer getTimeDiffer();

    AdsConfig getAdsConfig();

    /**
     * Returns FloorSource despite the mediation name.
     */
    FloorSource getMediation();

    AdsRegistry getAdsRegistry();

    GeoState getGeoState();

    PurchaseRevenueSink getRevenueSink();

    FirebaseProvider getFirebase();

    ConfigSource getConfigSource();
}
