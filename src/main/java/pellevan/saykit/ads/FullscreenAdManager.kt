/*
 * Manages fullscreen interstitial and rewarded ads: it decides whether a show is allowed, starts
 * it, handles its close and schedules the next load. A show first passes isPlaceBlocked (place
 * status, group timers, smart skip), then a minimum-interval check. It then stores its placement,
 * times and callback in the mutable fields below and hands the offers to sessionTimer or
 * adsConfig. The close handlers read those fields back, track analytics, emit to the shared flows,
 * invoke and clear the callback, and launch a reload. When resolveRewardedPlan returns a
 * RewardedAdState, a rewarded request is served by interstitials; rewardedShowing marks that case
 * so onInterstitialClosed can finish it as a rewarded show.
 */
package pellevan.saykit.ads

import android.os.Bundle

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import kotlin.math.min
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import pellevan.saykit.SayKitAdDisplayedData
import pellevan.saykit.SayKitAdRevenuePaidData
import pellevan.saykit.SayKitAdShownData
import pellevan.saykit.SayKitInterstitialClosedCallback
import pellevan.saykit.SayKitRewardedClosedCallback
import pellevan.shared.util.isEmpty

/**
 * Members of FullscreenAdDeps are forwarded to delegate through Kotlin interface delegation.
 */
internal class FullscreenAdManager(
    val delegate: AppComponent,
) : FullscreenAdDeps by delegate {
    val dependencies get() = ads

    val placementRequestTimes = mutableMapOf<String, Duration>()

    /**
     * Stays at zero in this class, so isSkippedByStartTime measures its start window from zero.
     */
    private var appStartTime: Duration = Duration.ZERO

    // Interstitial state
    var interstitialClosedCallback: SayKitInterstitialClosedCallback? = null

    /**
     * Placement of the fullscreen show in progress; the interstitial path clears it only when the
     * last ad of a chain closes.
     */
    var currentPlacement: String? = null
    /**
     * Reset to zero at every show start and after every close; onInterstitialClosed reports it
     * only when it is above zero.
     */
    var interstitialClicks: Int = 0
    /**
     * Snapshot of free RAM in megabytes, refreshed at each show and each interstitial close.
     */
    var memoryCountAtShow: Int = 0
    /**
     * Set when showInterstitial starts a show; drives the minimum-interval check and the plain
     * interstitial play time.
     */
    var lastInterstitialShowTime: Duration = Duration.ZERO
    /**
     * Recorded at the start of each interstitial fetch, after any backoff delay.
     */
    var lastInterstitialFetchTime: Duration = Duration.ZERO
    /**
     * Set on every interstitial close, including mid-chain ones; used by isSkippedAfterLastAd and
     * by the reward timeout in onRewardedReceived.
     */
    var lastInterstitialTime: Duration = Duration.ZERO
    /**
     * Backoff counter for fetchInterstitial: 0 after an immediate load, then 1 to 10, giving the
     * delay in seconds.
     */
    var interstitialFetchAttempts: Int = 0
    private var interstitialTimeout: Duration = Duration.ZERO
    /**
     * A MutableSharedFlow with no replay or buffer, so emit suspends the close handler until every
     * current subscriber has taken the value.
     */
    val interstitialShownFlow = MutableSharedFlow<SayKitAdShownData>()

    // Rewarded state
    var rewardedPlacement: String? = null
    /**
     * Counts InterstitialWins shows since the last rewarded close; resolveRewardedPlan stops
     * choosing InterstitialWins once it reaches interstitial_reward_times.
     */
    var interstitialWinCount: Int = 0
    /**
     * True only while interstitials are standing in for a rewarded ad; showInterstitial sets it to
     * false, and onRewardedReceived returns false unless it is true.
     */
    var rewardedShowing: Boolean = false
    var lastRewardedTime: Duration = Duration.ZERO
    /**
     * Passed through unchanged to sessionTimer.showAds and adParams; this class never assigns it.
     */
    var pendingRewardList: List<CatalogueOffer>? = null
    /**
     * Latched by onRewardedReceived; showRewarded clears it whenever an interstitial plan starts.
     */
    var rewardedReceived: Boolean = false
    var showReason: ShowReason? = null
    var lastRewardedFetchTime: Duration = Duration.ZERO
    var rewardedClicks: Int = 0
    var rewardedFetchAttempts: Int = 0
    /**
     * Set by both rewarded paths; used for the two interval checks and for the rewarded play time.
     */
    var lastRewardedShowTime: Duration = Duration.ZERO

    var rewardedClosedCallback: SayKitRewardedClosedCallback? = null
    /**
     * Non-null while a fullscreen show runs; the single-argument logThrottledEvent reads it to
     * report overlapping requests.
     */
    var currentShownAd: FullscreenShownAd? = null

    /**
     * Passed to the rewarded callback in onRewardedClosed; cleared at each regular rewarded show
     * and after its close.
     */
    internal var rewardGranted = false

    val rewardedDisplayedFlow = MutableSharedFlow<SayKitAdDisplayedData>()
    val interstitialDisplayedFlow = MutableSharedFlow<SayKitAdDisplayedData>()
    val rewardedShownFlow = MutableSharedFlow<SayKitAdShownData>()
    val interstitialRevenuePaidFlow = MutableSharedFlow<SayKitAdRevenuePaidData>()
    val rewardedRevenuePaidFlow = MutableSharedFlow<SayKitAdRevenuePaidData>()

    /**
     * Time of the last tracked analytics event per "place_event" key, used for throttling.
     */
    private val lastEventTimes = mutableMapOf<String, Duration>()

    // ========== Interstitial ==========

    fun scheduleInterstitialLoad(immediate: Boolean, bypassCooldown: Boolean) {
        // Checked before launching, so a disabled interstitial never starts a coroutine.
        if (configSource.config.disableInterstitial) return
        scope.launch {
            fetchInterstitial(reset = immediate, bypassCooldown = bypassCooldown)
        }
    }

    private suspend fun fetchInterstitial(reset: Boolean, bypassCooldown: Boolean) {
        // Suspends until displayState reports that nothing is displayed, so no load starts while
        // an ad is on screen.
        displayState.stateFlow.first { !it }

        if (reset) {
            interstitialFetchAttempts = 0
        } else {
            // Linear backoff capped at 10: successive non-immediate loads wait 1s, 2s, ... up to
            // 10s. An immediate load resets the counter and does not wait.
            interstitialFetchAttempts = min(interstitialFetchAttempts + 1, 10)
            delay(interstitialFetchAttempts.seconds)
        }

        lastInterstitialFetchTime = currentDuration.value

        val result = interstitialLoader.collectAllAds()
        logFetchResult("interstitial_fetch", result, bypassCooldown)

        // The request goes out only after the collected offers have been logged.
        adsConfig.requestInterstitialAd()
    }

    /**
     * Runs the same gates as showInterstitial except the overlap log, the not-loaded event and the
     * minimum-interval check, so a true result does not promise that a show will succeed.
     */
    fun isInterstitialAvailable(reason: String?, timeout: Duration): Boolean {
        if (displayState.stateFlow.value) return false

        // A null reason maps to "ad_interstitial_null" and a trimmed reason flagged by isEmpty
        // maps to "ad_interstitial_empty", so both still match a placement entry.
        val place = if (reason == null) "ad_interstitial_null"
            else reason.trim().let { if (it.isEmpty) "ad_interstitial_empty" else it }

        if (isPlaceBlocked(place, isRewarded = false, timeout = timeout)) return false
        if (!isMemoryOkForAd(true)) return false

        return !configSource.config.disableInterstitial && adsConfig.isInterstitialReady(false)
    }

    fun showInterstitial(reason: String?, timeout: Duration, clearFullscreen: Boolean, onClosed: SayKitInterstitialClosedCallback?): Boolean {
        // Only reports overlap with a running show; it does not block the request.
        logThrottledEvent("Interstitial")

        if (configSource.config.disableInterstitial) return false

        if (displayState.stateFlow.value) return false

        val place = if (reason == null) "ad_interstitial_null"
            else reason.trim().let { if (it.isEmpty) "ad_interstitial_empty" else it }

        // The placement check comes before readiness, so blocked placements never log
        // interstitial_not_loaded.
        if (isPlaceBlocked(place, isRewarded = false, timeout = timeout)) return false
        if (!isMemoryOkForAd(true)) return false

        if (!adsConfig.isInterstitialReady(false)) {
            logThrottledEvent(place, "interstitial_not_loaded")
            return false
        }

        val time = currentDuration.value
        // The gap must be strictly greater than minShowInterval. For example, with 5s and a last
        // show at 10s, a request at 15s is refused and one at 15.1s passes.
        if (time - lastInterstitialShowTime <= minShowInterval) return false

        interstitialClosedCallback = onClosed
        interstitialClicks = 0
        memoryCountAtShow = memoryInfo.freeRamMb
        currentPlacement = place
        lastInterstitialShowTime = time
        interstitialTimeout = timeout

        // Marks this as a plain interstitial, so onInterstitialClosed takes the interstitial
        // callback branch and onRewardedReceived returns false.
        rewardedShowing = false
        showReason = null

        // Отображаем Interstitial

        val nextIndex = sessionTimer.nextIndex()

        // Returns the ads to show, possibly a chain, paired with a show mode; null means no loaded
        // interstitial fits the next session index.
        val offersToShow = interstitialLoader.selectAdToShow(false, nextIndex)
        if (offersToShow == null) {
            analytics.track(
                "sk_error",
                info = "[AdManagerFullscreen][showInterstitial] Can't find interstitial to show for placement=$place",
            )
            return false
        }
        val (showAds, showMode) = offersToShow

        // Labelled with the first ad's network only, even when a chain is shown.
        currentShownAd = FullscreenShownAd.Interstitial(showAds.first().info.networkName)

        sessionTimer.showAds(showAds, showMode, place, clearFullscreen, pendingRewardList)
        return true
    }

    suspend fun onInterstitialClosed(shownAd: CatalogueOffer) {
        val currentTime = currentDuration.value
        val playTime = currentTime - if (rewardedShowing) lastRewardedShowTime else lastInterstitialShowTime
        val shownAdParams = shownAd.adParams(rewardedShowing, showReason == ShowReason.LiveReplace, pendingRewardList)

        // A chained ad ends the show only when it is the last one in the chain
        val isFinished = shownAd.chainInfo == null || shownAd.isLastInChain()
        // Called before lastInterstitialTime is updated below, so the reward timeout is measured
        // from the previous close. Moving it after would make elapsed almost zero. Mid-chain
        // closes can latch the reward, but only the final close (allow = isFinished) returns true.
        val rewarded = onRewardedReceived(shownAdParams, true, isFinished)

        // Clicks and close are tracked for every ad in a chain, not only the last.
        if (interstitialClicks > 0) {
            analytics.track("interstitial_click", value = interstitialClicks.toLong(), info = shownAdParams)
        }
        analytics.track("interstitial_close", value = playTime.inWholeSeconds, info = shownAdParams)
        playSessionTimer.record(playTime.inWholeSeconds.toInt())

        mediation.markShown(ImpressionData.Interstitial)

        interstitialShownFlow.emit(
            SayKitAdShownData(
                currentDateTime.value,
                shownAd.info.networkName,
                shownAd.info.creativeId,
            )
        )

        lastInterstitialTime = currentTime
        interstitialClicks = 0
        memoryCountAtShow = memoryInfo.freeRamMb
        if (isFinished) {
            currentPlacement = null
            currentShownAd = null
        }
        // Mid-chain closes stop here: no callback fires and no reload is scheduled until the last
        // ad closes.
        if (!isFinished) return

        if (rewardedShowing) {
            invokeRewardedClosedCallback(rewarded, rewardedClosedCallback)
            rewardedClosedCallback = null
        } else {
            invokeInterstitialClosedCallback(interstitialClosedCallback)
            interstitialClosedCallback = null
        }
        // An expired offer is reported through bypassCooldown, which reaches logFetchResult as its
        // expired flag.
        scheduleInterstitialLoad(immediate = true, bypassCooldown = shownAd.isExpired())
    }

    fun invokeInterstitialClosedCallback(callback: SayKitInterstitialClosedCallback?) {
        if (callback == null) return
        // Throwable is caught so a failing host callback cannot interrupt the close handler that
        // called it; the error is recorded and tracked instead.
        try {
            callback.invoke()
        } catch (e: Throwable) {
            crashReporter.recordException(e)
            analytics.track(
                "sk_exception",
                info = "[AdManagerFullscreen][callInterstitialClosedCallback]",
                info2 = e.message,
            )
        }
    }

    // ========== Rewarded ==========

    fun showRewarded(reason: String?, clearFullscreen: Boolean, onClosed: SayKitRewardedClosedCallback?): Boolean {
        logThrottledEvent("Rewarded")

        val place = if (reason == null) "ad_rewarded_null"
            else reason.trim().let { if (it.isEmpty) "ad_rewarded_empty" else it }

        // Rewarded placements are checked with a zero timeout, and missing rewarded places are
        // treated as free in isPlaceBlocked.
        if (isPlaceBlocked(place, isRewarded = true, timeout = Duration.ZERO)) return false

        // The interstitial plan is tried first; when it applies, the rewarded readiness check
        // below is never reached.
        val adsState = resolveRewardedPlan()

        if (adsState is RewardedAdState) {
            val shownAds = adsState.shownAds
            val snapshot = adsState.snapshot
            val showReasonGiven = adsState.showReason

            val time = currentDuration.value
            // This path uses interstitialRewardMinInterval instead of minShowInterval, with the
            // same strict greater-than rule.
            if (time - lastRewardedShowTime <= interstitialRewardMinInterval) return false

            if (adsState.showReason == ShowReason.InterstitialWins) {
                interstitialWinCount++
            }

            // Resets the interstitial click counter, since the ads shown are interstitials and
            // their close is handled by onInterstitialClosed.
            interstitialClicks = 0
            memoryCountAtShow = memoryInfo.freeRamMb
            currentPlacement = place
            rewardedShowing = true
            rewardedReceived = false
            showReason = showReasonGiven
            rewardedClosedCallback = onClosed
            lastRewardedShowTime = time

            // The best rewarded offer is read only so its revenue can be compared in analytics; it
            // is not shown.
            val fallBackOffer = rewardedLoader.selectBestAd()?.first
            currentShownAd = FullscreenShownAd.Interstitial(shownAds.first().info.networkName)

            // Sums revenue across the chain. For example, ads of 300000 and 200000 micros give
            // value 500000, and value2 carries the rewarded offer's micros, or 0 when there is
            // none.
            var totalRevenueMicros = 0L
            shownAds.forEach { totalRevenueMicros += it.info.revenueMicros }

            val fallbackRevenueMicros = fallBackOffer?.info?.revenueMicros ?: 0L

            analytics.track(
                "sk_interstitial_reward",
                value = totalRevenueMicros,
                value2 = fallbackRevenueMicros,
                value3 = interstitialWinCount.toLong(),
                info = adParams(shownAds),
                info2 = fallBackOffer?.let { adParams(listOf(it)) },
            )

            sessionTimer.showAds(shownAds, snapshot, place, clearFullscreen, pendingRewardList, showReason)
            return true
        }

        // Regular rewarded path, reached when resolveRewardedPlan returned NoRewardedPlan.
        if (!adsConfig.isRewardedReady()) {
            logThrottledEvent(place, "rewarded_not_loaded")
            return false
        }

        val time = currentDuration.value
        if (time - lastRewardedShowTime <= minShowInterval) return false

        rewardedClosedCallback = onClosed
        rewardedClicks = 0
        rewardedPlacement = place
        rewardGranted = false
        lastRewardedShowTime = time

        val bestAd = rewardedLoader.selectBestAd()
        if (bestAd == null) {
            analytics.track(
                "sk_error",
                info = "[AdManagerFullscreen][showRewarded] Can't find rewarded to show for placement=$place",
            )
            return false
        }
        val (offer, snapshot) = bestAd

        currentShownAd = FullscreenShownAd.Rewarded(offer.info.networkName)

        analytics.track("rewarded_tag", info = place, info2 = offer.adParams())

        adsConfig.launchAdFlow(offer, snapshot, place, clearFullscreen)

        return true
    }

    suspend fun onRewardedClosed(shownAd: CatalogueOffer) {
        val shownAdParams = shownAd.adParams()
        val currentTime = currentDuration.value
        // Measured from lastRewardedShowTime, which both rewarded paths set.
        val playTime = currentTime - lastRewardedShowTime

        if (rewardedClicks > 0) {
            analytics.track("rewarded_click", value = rewardedClicks.toLong(), info = shownAdParams)
        }
        analytics.track("rewarded_close", value = playTime.inWholeSeconds, info = shownAdParams)
        playSessionTimer.record(playTime.inWholeSeconds.toInt())

        mediation.markShown(ImpressionData.Rewarded)

        // The callback gets rewardGranted. It is invoked before the flow emit, so a slow
        // subscriber cannot delay it.
        invokeRewardedClosedCallback(rewardGranted, rewardedClosedCallback)
        rewardedClosedCallback = null

        rewardedShownFlow.emit(
            SayKitAdShownData(
                currentDateTime.value,
                shownAd.info.networkName,
                shownAd.info.creativeId,
            )
        )

        lastRewardedTime = currentTime
        // A real rewarded close resets the InterstitialWins counter, giving interstitials a fresh
        // allowance.
        interstitialWinCount = 0
        rewardedClicks = 0
        rewardedPlacement = null
        rewardGranted = false
        currentShownAd = null
        scheduleRewardedLoad(immediate = true, expired = shownAd.isExpired())
    }

    fun invokeRewardedClosedCallback(rewarded: Boolean, callback: SayKitRewardedClosedCallback?) {
        if (callback == null) return
        try {
            callback.invoke(rewarded)
        } catch (e: Throwable) {
            crashReporter.recordException(e)
            analytics.track(
                "sk_exception",
                info = "[AdManagerFullscreen][callRewardedClosedCallback] rewarded=$rewarded",
                info2 = e.message,
            )
        }
    }

    fun resolveRewardedPlan(): RewardedPlan {
        val ads = remoteConfig.config.ads_settings

        // Returns NoRewardedPlan unless remote config explicitly enables the interstitial reward;
        // a null flag counts as false.
        if (!ads.interstitial_reward_enabled.orFalse) return NoRewardedPlan

        val sessionIndex = sessionTimer.selectedIndex

        // Uses the current selectedIndex without advancing it, unlike showInterstitial's
        // nextIndex.
        val nextInterstitialAd = interstitialLoader.selectAdToShow(true, sessionIndex)
        if (nextInterstitialAd == null) return NoRewardedPlan
        val (interstitialAd, interstitialSnapshot) = nextInterstitialAd

        val rewardedAd = rewardedLoader.selectBestAd()?.first
        // When no rewarded offer is loaded, the interstitial always stands in, whatever
        // interstitial_reward_times allows.
        if (rewardedAd == null) return RewardedAdState(interstitialAd, interstitialSnapshot, ShowReason.RewardedNoFill)

        // Rewarded загружен

        val maxCount = ads.interstitial_reward_times
        // While under the limit, interstitials win only on strictly higher summed revenue. For
        // example, 0.012 + 0.005 = 0.017 against a rewarded 0.015 gives InterstitialWins, while
        // 0.017 against 0.017 gives NoRewardedPlan.
        if (maxCount > 0 && interstitialWinCount < maxCount) {
            var interstitialRevenue = 0.0
            interstitialAd.forEach { interstitialRevenue += it.info.revenue }
            return if (interstitialRevenue > rewardedAd.info.revenue) {
                RewardedAdState(interstitialAd, interstitialSnapshot, ShowReason.InterstitialWins)
            } else {
                NoRewardedPlan
            }
        }

        // Live replacement needs interstitial_reward_times to be exactly 0. A positive limit that
        // is used up, or a negative value, falls through to NoRewardedPlan.
        if (maxCount == 0 && mediation.liveReplaceEnabled) {
            return RewardedAdState(interstitialAd, interstitialSnapshot, ShowReason.LiveReplace)
        }
        return NoRewardedPlan
    }

    fun scheduleRewardedLoad(immediate: Boolean, expired: Boolean) {
        scope.launch {
            fetchRewarded(reset = immediate, expired = expired)
        }
    }

    private suspend fun fetchRewarded(reset: Boolean, expired: Boolean) {
        // Same backoff as fetchInterstitial, but it does not wait for the display state to clear.
        if (reset) {
            rewardedFetchAttempts = 0
        } else {
            rewardedFetchAttempts = min(rewardedFetchAttempts + 1, 10)
            delay(rewardedFetchAttempts.seconds)
        }

        lastRewardedFetchTime = currentDuration.value

        val result = rewardedLoader.collectAds()
        logFetchResult("rewarded_fetch", result, expired)

        adsConfig.requestRewardedAd()
    }

    fun onRewardedReceived(shownAdParams: String?, force: Boolean, allow: Boolean): Boolean {
        if (!rewardedShowing) return false

        val elapsed = timeDiffer.getDiff(lastInterstitialTime)
        // True once at least interstitial_reward_timeout seconds have passed since
        // lastInterstitialTime, as measured by timeDiffer.
        val interTimeout = elapsed >= remoteConfig.config.ads_settings.interstitial_reward_timeout.seconds

        // The flag latches once interstitial_reward_timeout has passed since the last interstitial
        // close. Each stand-in show clears it.
        if (force && interTimeout) rewardedReceived = true

        // A reward is reported only on a closing call (allow) after the latch is set; latching and
        // reporting can happen on different calls.
        if (allow && rewardedReceived) {
            analytics.track("rewarded_received", value3 = 1L, info = shownAdParams)
            return true
        }
        return false
    }

    // ========== Common ==========

    fun isMemoryOkForAd(logSkip: Boolean): Boolean {
        val settings = remoteConfig.config.runtime
        // Memory gating is off unless explicitly enabled, so a null flag allows the ad.
        if (!settings.ads_free_memory_check_enabled.orFalse) return true

        val freeRam = memoryInfo.freeRamMb

        // Skip ads if free RAM count is too low
        if (freeRam > 0 && freeRam <= settings.ads_free_memory_count) {
            if (logSkip) {
                analytics.track("interstitial_memory_skip", value = freeRam.toLong())
            }
            return false
        }

        return true
    }

    /**
     * Public entry point for other callers; it adds no checks of its own.
     */
    fun isPlacementBlocked(placeName: String, isRewarded: Boolean, timeout: Duration) = isPlaceBlocked(placeName, isRewarded, timeout)

    private fun isPlaceBlocked(placeName: String, isRewarded: Boolean, timeout: Duration): Boolean {
        var placeData = remoteConfig.config.findAdsPlace(placeName)

        // A place missing from remote config is logged (throttled), then treated as allowed:
        // rewarded as free and interstitial as a member of the "default" group, which still goes
        // through the group timers.
        if (placeData == null) {
            logThrottledEvent(placeName, "ads_place_not_found")
            placeData = if (isRewarded) {
                // Не найден rewarded плейс — разрешаем показ без ограничений
                PlacementData(name = placeName, group = "default", status = PlaceStatusFree())

            } else {
                // Не найден interstitial плейс — разрешаем показ с дефолтным groupName
                PlacementData(name = placeName, group = "default", status = PlaceStatusGroup())
            }
        }

        val placeStatus = placeData.status

        if (placeStatus is PlaceStatusFree) return false

        if (placeStatus is PlaceStatusOff) {
            logThrottledEvent(placeName, "ads_off")
            // Any status other than Free, Off or Group blocks the show.
            return true
        } else if (placeStatus !is PlaceStatusGroup) {
            // Unknown
            return true
        }

        // PlaceStatusGroup

        val groupName = placeData.group

        val remoteGroup = remoteConfig.config.findAdsGroup(groupName)
        val localOverride = mediation.getEffectiveSkipConfig()
        // Any single non-null override field replaces all four skip timers. Null fields become
        // zero even when the remote group had a value; for example, only interstitialSeconds = 30
        // gives start skips of 0 and an interstitial skip of 30s.
        val hasOverride = localOverride.firstAppStartSeconds != null ||
            localOverride.startSeconds != null ||
            localOverride.interstitialSeconds != null ||
            localOverride.rewardedSeconds != null

        val group = if (hasOverride) {
            if (remoteGroup == null) {
                AdsGroup(
                    skipAfterFirstAppStart = TimerValue(localOverride.firstAppStartSeconds?.seconds ?: Duration.ZERO),
                    skipAfterStart = TimerValue(localOverride.startSeconds?.seconds ?: Duration.ZERO),
                    skipAfterInterstitial = TimerValue(localOverride.interstitialSeconds?.seconds ?: Duration.ZERO),
                    skipAfterRewarded = TimerValue(localOverride.rewardedSeconds?.seconds ?: Duration.ZERO),
                )
            } else {
                remoteGroup.copy(
                    skipAfterFirstAppStart = TimerValue(localOverride.firstAppStartSeconds?.seconds ?: Duration.ZERO),
                    skipAfterStart = TimerValue(localOverride.startSeconds?.seconds ?: Duration.ZERO),
                    skipAfterInterstitial = TimerValue(localOverride.interstitialSeconds?.seconds ?: Duration.ZERO),
                    skipAfterRewarded = TimerValue(localOverride.rewardedSeconds?.seconds ?: Duration.ZERO),
                )
            }
        } else {
            remoteGroup
        }

        // An unresolved group blocks the show; a null group name blocks it without logging.
        if (group == null) {
            if (groupName != null)
                logThrottledEvent(groupName, "ads_group_not_found")
            return true
        }

        // The order matters: start-time skipping is checked before startInterstitialTracked is set
        // below, so the first-start timer governs until one group placement first passes these
        // checks.
        if (isSmartSkipped(group, placeName)) return true
        if (isSkippedByStartTime(group, timeout, placeName)) return true
        // Runs at most once per displayState; sk_first_inter_shown is tracked only on a first
        // start that has a positive first-start skip.
        if (!displayState.startInterstitialTracked) {
            displayState.startInterstitialTracked = true
            val sessions = displayState.startCount
            val skipSec = group.skipAfterFirstAppStart.value
            if (sessions <= 1 && skipSec > Duration.ZERO) {
                analytics.track("sk_first_inter_shown", value = skipSec.inWholeSeconds, value2 = sessions.toLong())
            }
        }
        return isSkippedAfterLastAd(group, timeout, placeName)
    }

    /**
     * Check if ad should be skipped based on app start time
     * @return true if ad should be skipped
     */
    @JvmName("isSkippedByStartTime")
    fun isSkippedByStartTime(
        group: AdsGroup,
        timeout: Duration,
        place: String?,
    ): Boolean {
        // Time since appStartTime as measured by timeDiffer.
        val timeSinceAppStart = timeDiffer.getDiff(appStartTime)

        // The first-start timer applies only when startCount is at most 1, it is positive, and
        // startInterstitialTracked is still false; in every other case skipAfterStart applies.
        val skipTime = if (displayState.startCount <= 1 && group.skipAfterFirstAppStart.value > Duration.ZERO) {
            // only first start
            if (displayState.startInterstitialTracked) {
                group.skipAfterStart.value
            } else {
                group.skipAfterFirstAppStart.value
            }
        } else {
            // all starts
            group.skipAfterStart.value
        }

        // The timeout lets a caller check ahead of time. For example, with a 60s skip and a 5s
        // timeout, ads are skipped until more than 55s have passed since start. Rewarded checks
        // pass a zero timeout.
        if (timeSinceAppStart <= skipTime - timeout) {
            place?.let { logThrottledEvent(it, "ads_skip_start") }
            return true
        }

        return false
    }

    @JvmName("isSkippedAfterLastAd")
    fun isSkippedAfterLastAd(
        group: AdsGroup,
        timeout: Duration,
        place: String?,
    ): Boolean {
        val time = currentDuration.value

        // Not skipped only when both cooldowns have passed. For example, with skips of 30s and 20s
        // and no timeout, 25s after an interstitial and 100s after a rewarded is still skipped.
        if (time - lastInterstitialTime > group.skipAfterInterstitial.value - timeout &&
            time - lastRewardedTime > group.skipAfterRewarded.value - timeout
        ) {
            return false
        }

        place?.let { logThrottledEvent(it, "ads_skip") }
        return true
    }

    fun isSmartSkipped(group: AdsGroup, place: String?): Boolean {
        // Smart skipping needs all of these: the group flag, the config flag, no runtime disable,
        // and a cached interstitial already shown.
        if (!group.smartEnabled.enabled) return false
        if (!configSource.config.enableSmartInterstitials) return false

        val settings = remoteConfig.config
        if (settings.runtime.disable_smart.orFalse) return false

        if (!displayState.isCachedInterstitialShown) return false

        val ads = settings.ads_settings

        // Locking on playingTimer makes the update and the read one step for any other code that
        // synchronizes on the same object.
        val elapsed = synchronized(playingTimer) {
            playingTimer.update()
            playingTimer.elapsed
        }
        // Skips only while play time is at or below smart_interstitial_delay and startCount is at
        // or below smart_interstitial_max_sessions.
        if (elapsed > ads.smart_interstitial_delay.seconds) return false

        val sessions = displayState.startCount
        if (sessions > ads.smart_interstitial_max_sessions) return false

        place?.let { logThrottledEvent(it, "ads_skip_smart") }
        return true
    }

    // ========== Analytics ==========

    fun logFetchResult(event: String, ads: List<CatalogueOffer>, expired: Boolean) {
        // value is 1 when at least one collected offer has not expired; value2 carries the
        // caller's expired flag.
        val hasUnexpired = ads.any { !it.isExpired() }

        analytics.track(
            event,
            value = if (hasUnexpired) 1L else 0L,
            value2 = if (expired) 1L else 0L,
            info = adParams(ads),
        )
    }

    fun logAdImpression(value: Double, adUnitName: String?, networkName: String?, format: String?) {
        val runtime = remoteConfig.config.runtime
        val disableFirebase = runtime.disable_firebase_ad_impression.orFalse
        if (disableFirebase) return
        // Impressions with zero or negative revenue are not logged; currency is always USD.
        if (value <= 0.0) return
        val bundle = Bundle()
        bundle.putDouble("value", value)
        bundle.putString("currency", "USD")
        // Format, platform, source and unit name are added only when full data is enabled.
        if (runtime.firebase_ad_impression_full_data.orFalse) {
            bundle.putString("ad_format", format)
            bundle.putString("ad_platform", "appLovin")
            bundle.putString("ad_source", networkName)
            bundle.putString("ad_unit_name", adUnitName)
        }
        firebaseAnalytics.logEvent("ad_impression", bundle)
    }

    /**
     * Reports an overlap error without throttling whenever a show is in progress, unless the
     * overlap check is disabled in runtime config.
     */
    fun logThrottledEvent(place: String) {
        if (remoteConfig.config.runtime.disable_ad_overlap_check.orFalse) return

        val currentAd = currentShownAd ?: return
        when (currentAd) {
            is FullscreenShownAd.Interstitial -> analytics.track("sk_error", info = "Interstitial ad is showing now", info2 = place)
            is FullscreenShownAd.Rewarded -> analytics.track("sk_error", info = "Rewarded ad is showing now", info2 = place)
        }
    }

    fun logThrottledEvent(place: String, event: String) {
        val key = "${place}_$event"
        val now = currentDuration.value
        val lastTime = lastEventTimes[key]

        // The timestamp changes only when an event is tracked, so constant calls still emit once
        // per interval. For example, with a 10s interval, calls at 0s, 4s, 9s and 11s track at 0s
        // and 11s.
        if (lastTime == null) {
            lastEventTimes[key] = now
        } else {
            if (now - lastTime < throttledEventInterval) return
            lastEventTimes[key] = now
        }
        analytics.track(event, info = place)
    }
}
