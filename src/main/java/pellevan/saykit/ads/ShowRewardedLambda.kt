/*
 * Shows a rewarded ad when invoked: the coroutine takes the mediator's rewarded loader and passes
 * it the offer, reason, placement and rewarded flag unchanged.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.CoroutineScope

internal class ShowRewardedLambda(
    val owner: MaxMediator,
    val offer: CatalogueOffer,
    val reason: OfferReason,
    val placement: String,
    val rewarded: Boolean
) : suspend (CoroutineScope) -> Unit {
    /**
     * The cast throws ClassCastException unless getRewarded returns a RewardedLoader.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val loader = owner.base.getRewarded() as RewardedLoader
        loader.showAd(offer, reason, placement, rewarded)
    }
}
