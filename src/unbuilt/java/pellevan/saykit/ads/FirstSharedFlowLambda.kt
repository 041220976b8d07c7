/*
 * Suspends until the owner's ad-settings updates flow, wrapped in SharedFlowAdapter, yields a
 * value, and returns that first value.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

class FirstSharedFlowLambda(
    private val owner: InterstitialLoader,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val updatesFlow = (owner.services.getAdSettings() as LiveUpdatesManagerImpl).updatesFlow
        return SharedFlowAdapter(updatesFlow).first()
    }
}
