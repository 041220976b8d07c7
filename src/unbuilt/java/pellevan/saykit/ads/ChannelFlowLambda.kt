/*
 * Builds a channelFlow from the loader's ads through ProducerLambda, runs OnEachLambda on each
 * item, and collects the result into the loader's reloadEvents.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.onEach

class ChannelFlowLambda(
    val owner: InterstitialLoader
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ads = owner.ads
        val flow = channelFlow(ProducerLambda(ads, owner))
            .onEach(OnEachLambda(owner))
        flow.collect(owner.reloadEvents)
    }
}
