/*
 * Supplies what ad code uses: a load tracker, a no-fill tracker provider, a logger, a scope, the
 * Android context and the ads config.
 */
package pellevan.saykit.ads;

import android.content.Context;

import kotlinx.coroutines.CoroutineScope;

public interface AdContext {
    AdLoadTracker getAdLoadTracker();

    Logger getLogger();

    CoroutineScope getScope();

    NoFillTrackerProvider getNoFillTrackerProvider();

    Context getContext();

    AdsConfig getAnalytics();
}
