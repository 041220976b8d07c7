/*
 * Rewarded event for a show that failed, carrying the error and the affected offer.
 */
package pellevan.saykit.ads

data class RewardedDisplayFailed(
    val error: AdError,
    val adInfo: CatalogueOffer,
) : RewardedAdEvent {
    override fun toString(): String = "DisplayFailed(error=$error, adInfo=$adInfo)"
}
