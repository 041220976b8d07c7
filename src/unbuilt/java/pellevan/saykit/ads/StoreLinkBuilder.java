/*
 * Builds a pair of Play Store links for this app from its package name: a market-scheme link for
 * the store app and an https link to the web details page.
 */
package pellevan.saykit.ads;

import pellevan.shared.common.AppInfo;

public final class StoreLinkBuilder implements StoreLinkHost, AppInfoProvider2 {
    public final AppInfoProvider2 deps;

    @Override
    public AppInfo getAppInfo() {
        return deps.getAppInfo();
    }

    public StoreLinkBuilder(AdDependencies dependencies) {
        this.deps = dependencies;
    }

    public final StoreLinks buildStoreLinks() {
        String packageName = deps.getAppInfo().getPackageName();
        String market = "market://details?id=" + packageName;
        String web = "https://play.google.com/store/apps/details?id=" + packageName;
        return new StoreLinks(market, web);
    }
}
