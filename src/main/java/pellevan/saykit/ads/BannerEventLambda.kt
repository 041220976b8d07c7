/*
 * Turns each banner event into its effect: fetch, load, click, error and compare events become
 * analytics tracks, a shown event goes to the banner manager, and paid revenue is emitted on its
 * revenue flow. Only fetch and error tracking depend on the bannerDebug runtime flag.
 */
package pellevan.saykit.ads

import pellevan.saykit.SayKitAdRevenuePaidData

internal class BannerEventLambda (
    private val bannerManager: BannerManager,
) {

    suspend operator fun invoke(value: BannerEvent) {
        when (value) {
            is BannerFetch -> with(value) {
                // Without banner debugging, fetches send nothing; the bid params are JSON built
                // from the raw unit id and floor values, not from an offer.
                if (isTrue(bannerManager.dependencies.configProvider.config.runtime.bannerDebug)) {
                    val bidParams = BannerManager.toBidParamsJson(adUnitId, format, floor, floorIndex, floorCoef)
                    bannerManager.dependencies.analytics.track("banner_fetch", bidParams = bidParams)
                }
            }
            is BannerLoaded -> with(value) {
                // Duration goes in whole seconds, e.g. 2.9 s becomes 2; the format's name is the
                // dimension.
                bannerManager.dependencies.analytics.track("banner_loaded", value = duration.inWholeSeconds, bidParams = BannerManager.buildRequestString(adOffer, format, floor, floorIndex, floorCoef, adBlock), dimension = format.name)
            }
            is BannerClicked -> with(value) {
                bannerManager.dependencies.analytics.track("banner_click", bidParams = BannerManager.buildRequestString(adOffer, format, floor, floorIndex, floorCoef, adBlock), dimension = format.name)
            }
            is BannerShown -> {
                // Shown events are not tracked here; the manager handles them.
                bannerManager.onBannerShown(value)
            }
            is BannerError -> with(value) {
                // Tracked only in debug mode and only for errors that are not reportable, with the
                // reason's description as the dimension.
                if (isTrue(bannerManager.dependencies.configProvider.config.runtime.bannerDebug) && !adError.isReportable) {
                    val bidParams = BannerManager.toBidParamsJson(adUnitId, format, floor, floorIndex, floorCoef)
                    bannerManager.dependencies.analytics.track("banner_error", value = duration.inWholeSeconds, bidParams = bidParams, dimension = AdErrors.describe(adError.reason))
                }
            }
            is AdRevenuePaid -> {
                // Revenue goes out through revenuePaidFlow, not through analytics.
                bannerManager.revenuePaidFlow.emit(
                    SayKitAdRevenuePaidData(value.adOffer.adUnitId, value.adOffer.revenue, value.adOffer.networkPlacement)
                )
            }
            is BannerCompare -> with(value) {
                // Here duration is passed as is, without the whole-seconds conversion the other
                // cases apply.
                bannerManager.dependencies.analytics.track("banner_compare", value = duration, bidParams = bannerManager.serializeDoubles(dOffers), dimension = bannerManager.serializeDoubles(unitDurations))
            }
        }
    }
}
