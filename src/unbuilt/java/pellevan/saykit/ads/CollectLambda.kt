/*
 * Casts the observer's rewarded loader to RewardedLoader, which throws for any other type, and
 * collects its loadRequests through an EventCollector.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.CoroutineScope

class CollectLambda(
    val observer: CatalogueObserver
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val loader = observer.base.getRewarded() as RewardedLoader
        loader.loadRequests.collect(EventCollector(observer))
    }
}
