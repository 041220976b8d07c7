/*
 * Supplies the ad request queue, scope, notifier, ads config, session marker and fullscreen ad
 * dependencies.
 */
package pellevan.saykit.ads;

import kotlinx.coroutines.CoroutineScope;

public interface ScopeDependencies {
    AdRequestQueue getAdRequestQueue();

    CoroutineScope getScope();

    SessionStoreProvider getNotifier();

    AdsConfig getAnalytics();

    SessionMarker getSessionMarker();

    FullscreenAdDeps getFullscreenAdDeps();
}
