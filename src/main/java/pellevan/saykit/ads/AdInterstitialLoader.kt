/*
 * Loads, tracks and picks interstitial ads from a waterfall of MAX interstitial units, plus
 * separate post-bidding, pre-bidding and lite loaders. initIfNeeded must run first. It builds one
 * MaxInterstitialAd per unit id and attaches listeners that record each loaded ad as an AdInfo
 * keyed by ad unit id, and that report load, display, click, revenue and close events. load walks
 * the waterfall through loadNext, advancing loaderIndex on each failure and applying the next
 * configured floor at the first unit, while scheduleReload restarts the waterfall after a delay.
 * selectAdToShow ranks the cached ads by revenue, possibly pairing two for a double show, and
 * showAd hands the chosen ad to the loader that matches its unit type.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.google.gson.JsonObject
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import pellevan.shared.util.asString
import java.util.concurrent.ConcurrentHashMap

internal class AdInterstitialLoader(dependencies: SayKitDependencies) :
    AdInterstitialLoaderDependencies by dependencies {
    /**
     * Waterfall order of the MAX units, filled by initIfNeeded; loaderIndex points into it.
     */
    private val loaders = ArrayList<MaxInterstitialAd>()
    /**
     * Carries the outcome of each waterfall pass: success when any unit loads, failure once the
     * pass ends without one. awaitPreBiddingAd waits on it, and with no replay only collectors
     * already waiting see a result.
     */
    private val loadResults = MutableSharedFlow<LoadResult>()
    /**
     * Signals each start of a unit load; with one buffered slot and DROP_OLDEST, tryEmit never
     * fails and only the latest signal is kept.
     */
    private val loadStarted = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Set by the first initIfNeeded call that gets past the id check, so later calls return early.
     */
    private var isInitialized = false
    /**
     * While true, scheduleReload does nothing.
     */
    private var isReloadDisabled = false
    /**
     * Makes load wait for the pre-bidding ad only on its first call.
     */
    private var isFirstLoad = true

    private var reloadJob: Job? = null
    /**
     * Index of the unit being loaded; it is reset to 0 at the start of each pass and after a
     * success during a pass.
     */
    private var loaderIndex = 0
    /**
     * True while a waterfall pass runs. load refuses to start another pass while it is set, and
     * onAdLoadFailed uses it to tell a pass failure from the failure of a reload outside a pass.
     */
    private var isLoading = false

    /**
     * Copied into each AdInfo built by createAdInfo.
     */
    private var loadStartTime = Duration.ZERO
    private var loadFinishTime = Duration.ZERO

    /**
     * Floors left for this pass, taken from the front by loadNext; floorNames is indexed by
     * floorIndex.
     */
    private var floors: MutableList<Float>? = null
    private var currentFloor: Float? = null
    private var floorIndex: Int? = null
    private var floorNames: List<String>? = null

    private var lastShowedBy: ShowedBy? = null

    /**
     * Read by canLoadWithBidding to decide whether the pre-bidding await is over.
     */
    private var isPreBiddingAwaited = false

    /**
     * Ads loaded by the waterfall units, at most one per ad unit id. Entries are removed when an
     * ad is closed, fails to display, has no ready loader or fails to reload.
     */
    private val adInfos = ConcurrentHashMap<String, AdInfo>()

    /**
     * Copies the waterfall ads and appends whatever ad each of the post-bidding, pre-bidding and
     * lite loaders holds, so the result has at most three more ads than adInfos.
     */
    fun collectAllAds(): MutableList<AdInfo> {
        return ArrayList<AdInfo>(adInfos.values).apply {
            postBiddingLoader.adInfo?.let {
                add(it)
            }
            preBiddingLoader.adInfo?.let {
                add(it)
            }
            liteLoader.adInfo?.let {
                add(it)
            }
        }
    }

    private fun cleanupAds() {
        adInfos.entries.removeIf(::isOutdatedEntry)
        postBiddingLoader.clearOutdatedAdIfAny()
        preBiddingLoader.clearOutdatedAdIfAny()
        liteLoader.clearOutdatedAdIfAny()
    }

    /**
     * Past the last unit, the pass ends by clearing isLoading. If the unit already has a cached
     * ad, the pass also ends, and a reload is rescheduled for that ad instead of loading the unit
     * again.
     */
    private fun loadNext() {
        val loader = loaders.getOrNull(loaderIndex)
        if (loader == null) {
            isLoading = false
            return
        }
        if (adInfos.containsKey(loader.adUnitId)) {
            isLoading = false

            adInfos[loader.adUnitId]?.let { scheduleReload(it) }

            return
        }
        isLoading = true

        // Floors are only applied to the first loader of a multi-loader waterfall
        if (loaderIndex == 0 && loaders.size > 1) {
            // Each waterfall pass at the first loader takes the next floor. With floors [5.0,
            // 2.0], successive calls give floor 5.0 with index 0, then 2.0 with index 1, then null
            // with index null and the loader's floor cleared.
            val floor = floors?.removeFirstOrNull()
            currentFloor = floor
            if (floor != null) {
                floorIndex = floorIndex?.plus(1) ?: 0
                loader.setExtraParameter("jC7Fp", floor.asString)
            } else {
                floorIndex = null
                loader.setExtraParameter("jC7Fp", null)
            }
        } else {
            currentFloor = null
            floorIndex = null
        }

        logger.debug("[AdInterstitialLoader][loadNext] currentFloor=$currentFloor")

        // Recorded just before loadAd, so each AdInfo created from this load carries its start
        // time.
        loadStartTime = currentDuration.value
        loadStarted.tryEmit(Unit)

        loader.loadAd()
    }

    /**
     * An entry is outdated only when its unit is one of loaders and that loader is not ready;
     * entries for other unit ids are kept.
     */
    private fun isOutdatedEntry(entry: MutableMap.MutableEntry<String, AdInfo>): Boolean {
        val key = entry.key
        val loader = loaders.firstOrNull { it.adUnitId == key }
        val isOutdated = loader != null && !loader.isReady
        if (isOutdated) {
            logger.warning("[AdInterstitialLoader][clearOutdatedAdIfAny] Removing ad=$key since loader is not ready")
        }
        return isOutdated
    }

    /**
     * Pre-bidding ads are allowed unless this is a reward replace with pre_bidding_iir_disabled,
     * and only once isPreBiddingAwaited is set or pre_bidding_await is off. For example, with
     * pre_bidding_await on and the flag false, this returns false whatever isRewardReplace is.
     */
    private fun canLoadWithBidding(isRewardReplace: Boolean): Boolean {
        val preBiddingAllowed = !isRewardReplace ||
            !isTrue(remoteConfigProvider.config.ads_settings.pre_bidding_iir_disabled)

        val preBiddingAwaitOver = isPreBiddingAwaited ||
            !isTrue(remoteConfigProvider.config.ads_settings.pre_bidding_await)

        return preBiddingAllowed && preBiddingAwaitOver
    }

    /**
     * An ad loaded under a floor is typed Floor, otherwise Default.
     */
    private fun createAdInfo(adData: MaxAdData): AdInfo {
        return AdInfo(
            adData,
            if (currentFloor != null) AdUnitType.Floor else AdUnitType.Default,
            loadStartTime,
            loadFinishTime,
            currentFloor,
            floorIndex,
            currentFloorNames(),
        )
    }

    private fun currentFloorNames(): List<String>? {
        // For example, floorIndex 1 with names [a, b] gives [b]. The result is null when no floor
        // is in use or the names list is too short.
        return floorIndex?.let { index -> floorNames?.getOrNull(index)?.let { name -> listOf(name) } }
    }

    /**
     * Only fields that are present are written; a null unit, null floor or null json value for the
     * unit type leaves that key out.
     */
    private fun buildAdInfoJson(
        adUnit: String?,
        adUnitType: AdUnitType,
        floor: Float?,
        names: List<String>?,
    ): String {
        val json = JsonObject()
        if (adUnit != null) {
            json.addProperty("ad_unit", adUnit)
        }
        adUnitType.jsonValue?.let {
            json.addProperty("ad_unit_type", it)
        }
        if (floor != null) {
            json.addProperty("floor", floor)
        }
        putFloorNames(json, names)
        return json.toString()
    }

    /**
     * With PostBiddingMode.Always every cached ad qualifies; otherwise only Default ads do, so
     * floor ads are left out.
     */
    private fun findBestAdInfo(mode: PostBiddingMode): AdInfo? {
        return adInfos.values
            .filter { adInfo -> mode == PostBiddingMode.Always || adInfo.adUnitType == AdUnitType.Default }
            .maxWithOrNull(AdInfo.comparator)
    }

    /**
     * Used when a display callback arrives for a unit with no cached entry. It reports a warning
     * and returns a fresh AdInfo that is not stored.
     */
    private fun getOrCreateAdInfo(adData: MaxAdData, functionName: String): AdInfo {
        var adInfo = adInfos[adData.adUnitId]
        if (adInfo == null) {
            val errorStr = "[AdInterstitialLoader][$functionName] adInfo not found for id=${adData.adUnitId}, creating fallback"
            logger.warning(errorStr)
            analytics.track(
                key = "sk_warning",
                error = errorStr,
            )
            adInfo = createAdInfo(adData)
        }
        return adInfo
    }

    private fun scheduleReload(adInfo: AdInfo) {
        // At most one reload is pending: the previous job is cancelled before a new one starts. An
        // ad without a floor schedules nothing.
        if (isReloadDisabled) return

        reloadJob?.cancel()
        reloadJob = scope.launch {
            // As the rewarded loader: the floor in seconds, then the waterfall again from its first unit.
            val seconds = adInfo.floor ?: return@launch
            delay(seconds.toDouble().seconds)
            loaderIndex = 0
            loadNext()
        }
    }

    /**
     * Called when a cached ad's unit fails to load outside a pass. The entry is dropped and the
     * failure is sent; once no cached ads remain, reloadJob is cleared on scope.
     */
    private fun ProducerScope<AdReloadFailure>.onAdReloadFailed(error: AdError, oldAdInfo: AdInfo) {
        logger.warning("[AdInterstitialLoader][onAdReloadFailed] error=$error, oldAdInfo=$oldAdInfo")
        adInfos.remove(oldAdInfo.ad.adUnitId)
        trySend(AdReloadFailure(error, oldAdInfo))

        if (adInfos.isEmpty()) {
            scope.launch {
                reloadJob = null
            }
        }
    }

    /**
     * Handles MAX replacing an expired ad. The new ad takes over the expired entry through
     * withReloadedAd at the current time, or gets a fresh AdInfo when no entry existed, and is
     * stored under the new ad's unit id.
     */
    fun SendChannel<AdReload>.onAdReloaded(expiredAd: MaxAd, newAd: MaxAd) {
        logger.debug("[AdInterstitialLoader][onAdReloaded] expiredAd=$expiredAd, newAd=$newAd")
        val newAdData = maxAdDataOf(newAd)
        val expiredAdInfo = adInfos[expiredAd.adUnitId]

        val now = currentDuration.value
        val newAdInfo = if (expiredAdInfo != null) {
            expiredAdInfo.withReloadedAd(newAdData, now)
        } else {
            createAdInfo(newAdData)
        }
        adInfos[newAd.adUnitId] = newAdInfo

        // expiredAdInfo is null here when the expired unit had no entry.
        trySend(AdReload(expiredAdInfo, newAdInfo))
    }

    fun selectAdToShow(
        isRewardReplace: Boolean,
        multiShowCounter: Int
    ): Pair<List<AdInfo>, ShowedBy>? {
        logger.debug("[AdInterstitialLoader][selectAdToShow] isRewardReplace=$isRewardReplace, multiShowCounter=$multiShowCounter")

        // Removes stale entries first, so an unready unit cannot be chosen.
        cleanupAds()

        val adsToShow: List<AdInfo> = collectAllAds()
            .filter { adInfo -> !adInfo.isPreBidding || canLoadWithBidding(isRewardReplace) }

        // A single candidate is returned as NothingElse without checking multi-show.
        if (adsToShow.size == 1) {
            return listOf(adsToShow.first()) to ShowedBy.NothingElse
        }

        val multiShowData = adsSettings.multiShowConfig()
        // Two ads are shown together when their summed revenue beats the best of the remaining ads
        val doubleShow = if (multiShowData != null
            && when (multiShowData.mode) {
                MultiShowMode.All -> true
                MultiShowMode.RewardReplace -> isRewardReplace
                MultiShowMode.Interstitial -> !isRewardReplace
                MultiShowMode.Off -> false
            }
            && (multiShowData.maxCount == 0 || multiShowCounter < multiShowData.maxCount)
        ) {
            val firstAdInfo = adsToShow
                .filter { adInfo -> multiShowData.firstNetworks.contains(adInfo.ad.networkName) }
                .maxWithOrNull(AdInfo.comparator)
            // The second ad must come from a different unit than the first.
            val secondAdInfo = adsToShow
                .filter { adInfo ->
                    adInfo.ad.adUnitId != firstAdInfo?.ad?.adUnitId && multiShowData.secondNetworks.contains(adInfo.ad.networkName)
                }
                .maxWithOrNull(AdInfo.comparator)
            // Example: first 3.0 plus second 1.5 gives 4.5, which beats a best remaining 4.0, so
            // both are shown. With no remaining ads the bar is 0.0.
            if (firstAdInfo != null
                && secondAdInfo != null
                && (firstAdInfo.ad.revenue + secondAdInfo.ad.revenue) > (
                        adsToShow
                            .filter { adInfo -> adInfo.ad.adUnitId != firstAdInfo.ad.adUnitId && adInfo.ad.adUnitId != secondAdInfo.ad.adUnitId }
                            .maxWithOrNull(AdInfo.comparator)
                            ?.ad?.revenue ?: 0.0)
            ) {
                listOf(firstAdInfo, secondAdInfo) to ShowedBy.Double
            } else {
                null
            }
        } else {
            null
        }
        if (doubleShow != null) {
            return doubleShow
        }

        // An empty candidate list means there is nothing to show.
        val adInfoWithMaxRevenue = adsToShow.maxWithOrNull(AdInfo.comparator) ?: return null
        val maxRevenue = adInfoWithMaxRevenue.ad.revenue
        // Priority marks a tie: another unit has exactly the winner's revenue, so the comparator
        // made the choice, not revenue.
        val showedBy = if (adsToShow.any { it.ad.adUnitId != adInfoWithMaxRevenue.ad.adUnitId && it.ad.revenue == maxRevenue }) {
            ShowedBy.Priority
        } else {
            ShowedBy.HighestRevenue
        }
        return listOf(adInfoWithMaxRevenue) to showedBy
    }

    suspend fun initIfNeeded(
        amazonAdId: String?,
        adIds: List<String>?,
        adPostBiddingId: String?,
        adPreBiddingId: String?,
        adLiteId: String?,
    ) {
        logger.debug(
            "[AdInterstitialLoader][initIfNeeded] amazonAdId=$amazonAdId, adIds=$adIds, adPostBiddingId=$adPostBiddingId, adPreBiddingId=$adPreBiddingId, adLiteId=$adLiteId"
        )
        // The initialized flag is set only after this check, so a call without ids does not block
        // a later call that has them.
        if (adIds.isNullOrEmpty() && adPreBiddingId == null) return
        if (isInitialized) return
        isInitialized = true

        if (!adIds.isNullOrEmpty()) {
            val sdk = appLovinSdkProvider.awaitSdk()
            val activity = activityProvider.awaitActivity()
            for (adId in adIds) {
                val loader = MaxInterstitialAd(adId, sdk, activity)
                // Auto retries are turned off only for multi-unit waterfalls, where onAdLoadFailed
                // moves on to the next unit.
                if (adIds.size > 1) {
                    loader.setExtraParameter("disable_auto_retries", "true")
                }
                loaders.add(loader)
            }
        }
        runInContext {
            for (loader in loaders) {
                loader.setListener(object : MaxAdListener {
                    override fun onAdLoaded(ad: MaxAd) {
                        loadFinishTime = currentDuration.value
                        val adInfo = createAdInfo(maxAdDataOf(ad))
                        adInfos[ad.adUnitId] = adInfo
                        // A success ends the current pass; a load that arrives outside a pass
                        // leaves loaderIndex unchanged.
                        if (isLoading) {
                            isLoading = false
                            loaderIndex = 0
                        }
                        // Emitted on scope because emit suspends; awaitPreBiddingAd may be waiting
                        // for this result.
                        scope.launch { loadResults.emit(LoadResult(true)) }
                        trySend(InterstitialLoaded(adInfo))
                        scheduleReload(adInfo)
                    }

                    // During a waterfall a failure moves on to the next unit; outside one it ends a reload.
                    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                        logger.warning("[AdInterstitialLoader][onAdLoadFailed] adUnitId=$adUnitId, error=${describeError(error)}")
                        // Outside a pass, only a unit that already has a cached entry is handled;
                        // other failures are just logged.
                        if (!isLoading) {
                            adInfos[adUnitId]?.let { onAdReloadFailed(AdError(error), it) }
                            return
                        }
                        // loadNext clears isLoading past the last unit or at a unit that already
                        // holds an ad, and only then is the pass reported as failed. For example,
                        // with three units, a failure at index 2 moves to 3, loadNext finds no
                        // loader, and the failure is reported.
                        loaderIndex++
                        loadNext()
                        if (!isLoading) {
                            scope.launch { loadResults.emit(LoadResult(false)) }
                            trySend(InterstitialLoadFailed)
                        }
                    }

                    override fun onAdDisplayed(ad: MaxAd) {
                        trySend(InterstitialDisplayed(getOrCreateAdInfo(maxAdDataOf(ad), "onAdDisplayed")))
                    }

                    override fun onAdHidden(ad: MaxAd) {
                        // Removing the entry lets the next pass load this unit again; a missing
                        // entry is replaced by a fresh AdInfo for the event.
                        trySend(InterstitialClosed(adInfos.remove(ad.adUnitId) ?: createAdInfo(maxAdDataOf(ad))))
                    }

                    override fun onAdClicked(ad: MaxAd) {
                        trySend(InterstitialClicked)
                    }

                    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                        logger.warning("[AdInterstitialLoader][onAdDisplayFailed] error=${describeError(error)}")
                        trySend(InterstitialDisplayFailed(adInfos.remove(ad.adUnitId) ?: createAdInfo(maxAdDataOf(ad))))
                    }
                })
                loader.setRevenueListener { trySend(InterstitialRevenuePaid(maxAdDataOf(it))) }
                // MAX's expiration refresh passes the expired and replacement ads to onAdReloaded.
                loader.setExpirationListener { expiredAd, newAd -> onAdReloaded(expiredAd, newAd) }
            }
        }

        // The Amazon result, either error or response, is attached as a local extra to every
        // waterfall unit before any load starts.
        if (amazonAdId != null) {
            when (val result = amazonAdLoader.load(amazonAdId)) {
                is AmazonAdError -> for (loader in loaders) {
                    loader.setLocalExtraParameter("amazon_ad_error", result.adError)
                }
                is AmazonAdResponse -> for (loader in loaders) {
                    loader.setLocalExtraParameter("amazon_ad_response", result.response)
                }
            }
        }

        postBiddingLoader.initIfNeeded(adPostBiddingId)

        preBiddingLoader.initIfNeeded(adPreBiddingId)

        liteLoader.initIfNeeded(adLiteId)
    }

    private suspend fun awaitPreBiddingAd() {
        // Without a pre-bidding ad there is nothing to wait for.
        preBiddingLoader.awaitAdInfo() ?: return

        val startTime = currentDuration.value
        // Waits up to 7 seconds for the first pass result; a timeout or a failed pass ends the
        // wait early.
        val loadResult = withTimeoutOrNull(7.seconds) { loadResults.first() }
        if (loadResult == null || !loadResult.isSuccess) return

        val settings = adsSettings
        val delaySeconds = synchronized(settings.lock) {
            settings.preBiddingDelaySeconds
        } ?: return
        // Only the part of the configured delay not already spent waiting is slept; for example, a
        // 10 second delay after a 3 second load leaves 7 seconds. Less than one whole second left
        // skips the delay.
        val remaining = delaySeconds.toDouble().toDuration(DurationUnit.SECONDS) - timeDiffer.getDiff(startTime)
        if (remaining.inWholeSeconds <= 0L) return
        delay(remaining)
    }

    suspend fun load() {
        if (isFirstLoad) {
            isFirstLoad = false
            awaitPreBiddingAd()
        }

        val mode = postBiddingLoader.mode ?: PostBiddingMode.Default

        // With post_bidding_fetch on in Default mode, the best cached ad's reload is scheduled and
        // loading goes on. With it off, any qualifying cached ad ends load here.
        if (isTrue(remoteConfigProvider.config.ads_settings.post_bidding_fetch) && mode == PostBiddingMode.Default) {
            findBestAdInfo(mode)?.let { scheduleReload(it) }
        }
        if (!isTrue(remoteConfigProvider.config.ads_settings.post_bidding_fetch) && adInfos.isNotEmpty()) {
            findBestAdInfo(mode)?.let {
                scheduleReload(it)
                return
            }
        }

        if (isLoading) {
            val log = "[AdInterstitialLoader][load] skip loading, already in progress"
            logger.warning(log)
            analytics.track(
                key = "sk_warning",
                error = log,
            )
            return
        }

        val settings = adsSettings
        // Each pass takes a fresh mutable copy of the floors, so loadNext can consume it without
        // touching the settings.
        floors = synchronized(settings.lock) {
            settings.floors
        }?.toMutableList()

        floorNames = adsSettings.floorNames()

        currentFloor = null
        floorIndex = null

        loaderIndex = 0
        loadNext()
    }

    suspend fun showAd(
        adInfo: AdInfo,
        showedBy: ShowedBy,
        placement: String,
        isDebug: Boolean,
    ) {
        lastShowedBy = showedBy

        // Waterfall ads are shown through their own MAX unit, and the other types through the
        // loader that owns them.
        when (adInfo.adUnitType) {
            AdUnitType.Default, AdUnitType.Floor -> {
                adInfos[adInfo.ad.adUnitId]?.isDebug = isDebug
                // Only a ready loader for the same unit is used; otherwise the entry is removed
                // and nothing is shown.
                val loader = loaders.firstOrNull {
                    it.isReady && it.adUnitId == adInfo.ad.adUnitId
                }
                if (loader == null) {
                    logger.warning("[AdInterstitialLoader][show] No ready loader found for placement=$placement")
                    analytics.track(
                        key = "sk_error",
                        error = "Can’t find actual interstitial loader for adUnit=${adInfo.ad.adUnitId}",
                    )

                    adInfos.remove(adInfo.ad.adUnitId)

                    return
                }
                val activity = activityProvider.awaitActivity()
                // The custom data carries the placement and the ad's floor and floor index.
                loader.showAd(
                    null,
                    customDataProvider.build(placement, adInfo.floor, adInfo.floorIndex),
                    activity
                )
            }

            AdUnitType.PostBidding -> {
                postBiddingLoader.show(
                    placement,
                    showedBy,
                    isDebug,
                )
            }

            AdUnitType.PreBidding -> {
                preBiddingLoader.show(
                    placement,
                    showedBy,
                    isDebug
                )
            }

            AdUnitType.Lite -> {
                liteLoader.show(
                    placement,
                    showedBy,
                    isDebug
                )
            }
        }
    }
}
