package pellevan.saykit.ads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

class FirstSharedFlowLambda : suspend (CoroutineScope) -> Any? {
    private val owner: InterstitialLoader

    constructor(owner: InterstitialLoader) {
        this.owner = owner
    }

    override suspend fun invoke(scope: CoroutineScope): Any? {
        val updatesFlow = (this.owner.services.getAdSettings() as LiveUpdatesManagerImpl).updatesFlow
        // Suspends until updatesFlow yields a value through the adapter, then returns it and stops
        // collecting.
        return SharedFlowAdapter(updatesFlow).first()
    }
}
