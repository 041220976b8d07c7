/*
 * Getter-only interface of eleven dependencies: ten of the same getters found in
 * ComponentRegistry, plus getLifecycle.
 */
package pellevan.saykit.ads;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.platform.CurrentDuration;

public interface CoreComponents {
    AdsManager getAdsManager();
    ConfigHolder2 getHttpClient();
    AppInfo getAppInfo();
    CurrentDateTime getCurrentDateTime();
    CurrentDuration getCurrentDuration();
    SessionStore getSessionInfo();
    RemoteSettings getRemoteSettings();
    NetworkState getNetworkState();
    DeviceState getDeviceState();
    AdsState getAdsState();
    LifecycleState getLifecycle();
}
