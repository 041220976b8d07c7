/*
 * Builds a channel flow fed by RewardedAdProducerLambda, handles each event with a new
 * RewardEventHandler, then forwards it into the initializer's eventFlow while run stays suspended.
 */
package pellevan.saykit.ads

import com.applovin.mediation.ads.MaxRewardedAd

import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.onEach

internal class RewardedEventsCollector(
    private val initializer: AppLovinInitializer,
    private val rewardedAd: MaxRewardedAd,
) {
    suspend fun run() {
        val flow = channelFlow {
            RewardedAdProducerLambda(rewardedAd, initializer).invoke(this)
        }
        .onEach { event -> RewardEventHandler(initializer).handle(event) }

        flow.collect(initializer.eventFlow)
    }
}
