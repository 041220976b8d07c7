/*
 * Opens the Google Play subscription management page for one product. The URL is built with the
 * OkHttp HttpUrl builder from the app's package name and the product id, then handed to the URL
 * opener. The other methods forward to the injected dependencies.
 */
package pellevan.saykit.ads;

import okhttp3.HttpUrl;

import pellevan.shared.common.AppInfo;

public final class SubscriptionOpener implements UrlDependencies, AppDependencies2 {
    public final AppDependencies2 dependencies;

    @Override
    public UrlOpener getUrlOpener() {
        return dependencies.getUrlOpener();
    }

    @Override
    public Logger getLogger() {
        return dependencies.getLogger();
    }

    @Override
    public AppInfo getAppInfo() {
        return dependencies.getAppInfo();
    }

    public SubscriptionOpener(AppDependencies2 dependencies) {
        this.dependencies = dependencies;
    }

    public final void openSubscriptionCenter(String productId) {
        dependencies.getLogger().log("[GooglePlaySubscriptions][open] productId=" + productId);
        // The id is logged before the null check, so a call with null still leaves a log line but
        // opens nothing.
        if (productId == null) {
            return;
        }
        HttpUrl.Builder builder = new HttpUrl.Builder();
        // The builder encodes the query values, so a product id containing spaces or ampersands
        // still arrives as a single sku parameter.
        String url = builder.scheme("https")
                .host("play.google.com")
                .addPathSegment("store")
                .addPathSegment("account")
                .addPathSegment("subscriptions")
                .addQueryParameter("package", dependencies.getAppInfo().getPackageName())
                .addQueryParameter("sku", productId)
                .build()
                .toString();
        BrowserLauncher opener = (BrowserLauncher) dependencies.getUrlOpener();
        opener.openUrl(url);
    }
}
