/*
 * Producer body for a callback flow over a MaxRewardedAd. It installs ad, revenue and expiration
 * listeners that push into the producer scope, then suspends until the flow closes.
 */
package pellevan.saykit.ads

import com.applovin.mediation.ads.MaxRewardedAd
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

class RewardedAdProducerLambda : suspend (ProducerScope<Any>) -> Unit {
    private val ad: MaxRewardedAd
    private val initializer: AppLovinInitializer

    constructor(
        ad: MaxRewardedAd,
        initializer: AppLovinInitializer
    ) {
        this.ad = ad
        this.initializer = initializer
    }

    override suspend fun invoke(producerScope: ProducerScope<Any>) {
        val listener = RewardedAdListener(initializer, producerScope)

        ad.setListener(listener)

        ad.setRevenueListener { maxAd ->
            producerScope.trySend(RewardedRevenuePaid(AdData(maxAd)))
        }

        ad.setExpirationListener { expiredAd, newAd ->
            initializer.handleExpiration(producerScope, expiredAd, newAd)
        }

        // Clearing all three listeners on close stops callbacks into the closed producer and drops
        // the ad's references to it.
        producerScope.awaitClose {
            ad.setListener(null)
            ad.setRevenueListener(null)
            ad.setExpirationListener(null)
        }
    }
}
