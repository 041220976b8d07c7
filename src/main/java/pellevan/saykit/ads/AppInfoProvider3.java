/*
 * Supplies an AppInfo value through a single getter.
 */
package pellevan.saykit.ads;

import pellevan.shared.common.AppInfo;

public interface AppInfoProvider3 {
    AppInfo getAppInfo();
}
