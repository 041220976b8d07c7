/*
 * Getter-only interface that collects fifteen dependencies, among them a CoroutineScope, the
 * CurrentDateTime and CurrentDuration clocks, and the logger. The interface says nothing about
 * when each is created or how long it lives.
 */
package pellevan.saykit.ads;

import kotlinx.coroutines.CoroutineScope;

import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.platform.CurrentDuration;

public interface Component {

    CoreEnvironment getCoreEnvironment();

    ReportingTag getLogger();

    ConfigHolder2 getHttpClient();

    LiveUpdatesManager getLiveUpdatesManager();

    CoroutineScope getScope();

    SerializerHolder getSerializerHolder();

    CurrentDateTime getCurrentDateTime();

    CurrentDuration getCurrentDuration();

    PremiumStateProvider getPremiumStateProvider();

    ConfigSource getConfigSource();

    AvailabilityState getAvailabilityState();

    ClockProvider getClockProvider();

    RemoteConfig getRemoteConfig();

    CrashReporterHolder getCrashReporterHolder();

    NoFillTrackerProvider getNoFillTrackerProvider();
}
