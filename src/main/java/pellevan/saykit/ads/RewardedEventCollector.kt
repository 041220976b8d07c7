/*
 * Reacts to each rewarded-ad event by updating the owning FullscreenAdManager's state, sending
 * analytics and mediation tracking, and scheduling new loads. invoke is a suspend operator, so the
 * collector is called like a function on each event and picks a branch by the event's subtype.
 * Loads and impressions bump counters on the owner's delegate before those counts are read, so the
 * reported counts include the current event. A failed display resets the per-show state, tells the
 * closed callback and schedules a load. Closing is handed to the owner.
 */
package pellevan.saykit.ads

import kotlin.time.Duration
import pellevan.saykit.SayKitAdDisplayedData
import pellevan.saykit.SayKitAdRevenuePaidData

internal class RewardedEventCollector(private val owner: FullscreenAdManager) {

    suspend operator fun invoke(event: RewardedAdEvent) {
        when (event) {
            is RewardedLoadFailed -> {
                // A failed load schedules another load with both flags false, while a failed
                // display passes true and whether the offer is a fallback.
                owner.scheduleRewardedLoad(false, false)
            }

            is RewardedLoaded -> {
                val adInfo = event.adInfo
                // Incremented before rewardedLoads is read, so the reported count includes this
                // load.
                owner.delegate.adEventCounter.incrementLoads(AdType.Rewarded)
                val count = owner.delegate.adEventCounter.rewardedLoads
                val sessionCount = owner.delegate.adEventCounter.rewardedLoadCount
                // Default and Floor units measure the delay from the owner's last fetch time.
                // Other unit types use the offer's own span, so requestedAt 2s and loadedAt 5s
                // give 3s, sent as 3.
                val loadDelay = if (adInfo.unitType == AdUnitType.Default || adInfo.unitType == AdUnitType.Floor) {
                    owner.delegate.timeDiffer.getDiff(owner.lastRewardedFetchTime)
                } else {
                    adInfo.loadedAt - adInfo.requestedAt
                }
                owner.delegate.analytics.track(
                    "rewarded_loaded",
                    param1 = loadDelay.inWholeSeconds,
                    extra = adDetails(adInfo, count = count, sessionCount = sessionCount)
                )
                owner.delegate.mediation.trackAd(AdType.Rewarded, adInfo, false, count, sessionCount)
            }

            is RewardedReloadFailed -> {
                val error = event.error
                val oldAdInfo = event.oldAdInfo
                // The difference from the old offer's load time, sent as whole seconds in param2.
                val delay = owner.delegate.timeDiffer.getDiff(oldAdInfo.loadedAt)
                owner.delegate.analytics.track(
                    "rewarded_reload_failed",
                    param1 = 1,
                    param2 = delay.inWholeSeconds,
                    extra = describeError(error.details),
                    extra2 = adDetails(oldAdInfo)
                )
            }

            is RewardedReloaded -> {
                val adInfo = event.adInfo
                val oldAdInfo = event.oldAdInfo
                // Unlike RewardedLoaded, the counters are read without being incremented, so a
                // reload is not counted as a new load.
                val count = owner.delegate.adEventCounter.rewardedLoads
                val sessionCount = owner.delegate.adEventCounter.rewardedLoadCount
                // With no previous offer this is zero, so param2 is 0 and extra2 is null.
                val duration = oldAdInfo?.let { owner.delegate.timeDiffer.getDiff(it.loadedAt) } ?: Duration.ZERO
                owner.delegate.analytics.track(
                    "rewarded_reloaded",
                    param1 = 1,
                    param2 = duration.inWholeSeconds,
                    extra = adDetails(adInfo),
                    extra2 = oldAdInfo?.let { adDetails(it) }
                )
                // The third argument is true for a reload, false for a fresh load and null for an
                // impression.
                owner.delegate.mediation.trackAd(AdType.Rewarded, adInfo, true, count, sessionCount)
            }

            is RewardedDisplayFailed -> {
                val error = event.error
                val adInfo = event.adInfo
                // Per-show state (clicks, placement, reward flag) is reset before the failure is
                // reported.
                owner.rewardedClicks = 0
                owner.rewardedPlacement = null
                owner.rewardGranted = false
                // The failure is reported, the callback told the show ended without a reward, and a
                // new load is scheduled.
                owner.delegate.analytics.track(
                    "rewarded_failed",
                    extra = describeError(error.details),
                    extra2 = adDetails(adInfo)
                )
                owner.delegate.mediation.trackAdFailed(AdType.Rewarded)
                owner.invokeRewardedClosedCallback(false, owner.rewardedClosedCallback)
                // The callback is cleared only after it has been told the show finished.
                owner.rewardedClosedCallback = null
                owner.scheduleRewardedLoad(true, adInfo.isFallback())
            }

            is RewardedDisplayed -> {
                val adInfo = event.adInfo
                val displayInfo = event.displayInfo
                // The display time is the last show time.
                owner.lastRewardedShowTime = owner.delegate.currentDuration.value
                owner.delegate.adEventCounter.incrementImpressions(AdType.Rewarded, false)

                // Other loaded ads are those whose unit id differs from the shown ad, and they are
                // reported alongside it.
                val activeAds = owner.delegate.rewardedLoader.collectAds().filter {
                    it.ad.adUnitId != adInfo.ad.adUnitId
                }
                // Read after incrementImpressions, so the count includes this impression.
                val count = owner.delegate.adEventCounter.rewardedImpressions
                val sessionCount = owner.delegate.adEventCounter.rewardedImpressionCount
                owner.delegate.analytics.track(
                    "rewarded_imp",
                    extra = adDetails(
                        adInfo,
                        otherAds = activeAds,
                        displayInfo = displayInfo,
                        count = count,
                        sessionCount = sessionCount
                    ),
                    extra2 = owner.rewardedPlacement
                )
                owner.delegate.revenueSink.trackAdRevenue(adInfo.ad.revenue)

                owner.delegate.mediation.trackAd(AdType.Rewarded, adInfo, null, count, sessionCount)

                // Remember the rewarded impression for the interstitial-lost tracking unless it is disabled remotely
                val lostTracker = owner.delegate.interstitialTracker
                lostTracker.dependencies.logger.debug("[AdInterstitialLostTracker][rewardedShown]")
                if (!isTrue(RemoteConfigHolder.config.runtime.disable_interstitial_lost)) {
                    lostTracker.rewardedShown = true
                    // The time stamp comes from the tracker's own duration source, not from the
                    // owner's delegate.
                    lostTracker.rewardedShownAt = lostTracker.dependencies.currentDuration.value
                }

                owner.logAdImpression(adInfo.ad.revenue, adInfo.ad.adUnitId, adInfo.ad.networkName, adInfo.ad.formatName())
                // emit is a suspending call, which is one reason invoke must be suspend.
                owner.rewardedDisplayedFlow.emit(
                    SayKitAdDisplayedData(adInfo.ad.revenue, adInfo.ad.adUnitId, adInfo.ad.networkName, adInfo.ad.creativeId)
                )
            }

            is RewardedRevenuePaid -> {
                val ad = event.ad
                owner.rewardedRevenuePaidFlow.emit(SayKitAdRevenuePaidData(ad.adUnitId, ad.revenue, ad.networkPlacement))
            }

            is RewardedClicked -> {
                // Clicks are only counted here and are reset to 0 on a failed display.
                owner.rewardedClicks++
            }

            is RewardedRewardReceived -> {
                // The flag is reset to false when a display fails.
                owner.rewardGranted = true
                owner.delegate.analytics.track(
                    "rewarded_received",
                    param3 = 0,
                    extra = adDetails(event.adInfo)
                )
            }

            is RewardedClosed -> {
                // Close handling is left entirely to the owner.
                owner.onRewardedClosed(event.data)
            }

            is RewardedUnhandledEvent -> {
            }
        }
    }
}
