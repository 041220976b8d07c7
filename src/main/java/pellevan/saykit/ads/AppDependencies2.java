package pellevan.saykit.ads;

import pellevan.shared.common.AppInfo;

/**
 * Supplies the URL opener, the logger and AppInfo. SubscriptionOpener takes them from it.
 */
public interface AppDependencies2 {
    UrlOpener getUrlOpener();

    Logger getLogger();

    AppInfo getAppInfo();
}
