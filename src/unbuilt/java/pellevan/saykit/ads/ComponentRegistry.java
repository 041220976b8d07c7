/*
 * Getter-only interface of fourteen dependencies. Its getAnalyticsStorage returns ContextSource,
 * which AnalyticsStorage implements, so callers see only that interface.
 */
package pellevan.saykit.ads;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.platform.CurrentDuration;

public interface ComponentRegistry {

    StorageInfo getStorageInfo();

    AdsManager getAdsManager();

    NetworkMonitor getNetworkMonitor();

    ConfigHolder2 getHttpClient();

    ContextSource getAnalyticsStorage();

    AppInfo getAppInfo();

    CurrentDateTime getCurrentDateTime();

    CurrentDuration getCurrentDuration();

    SessionStore getSessionInfo();

    RemoteSettings getRemoteSettings();

    NetworkState getNetworkState();

    DeviceState getDeviceState();

    StatsTracker getStatsTracker();

    AdsState getAdsState();
}
