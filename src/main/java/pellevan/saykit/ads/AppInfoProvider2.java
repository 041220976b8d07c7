/*
 * Supplies AppInfo; StoreLinkBuilder reads the app's package name from it.
 */
package pellevan.saykit.ads;

import pellevan.shared.common.AppInfo;

public interface AppInfoProvider2 {
    AppInfo getAppInfo();
}
