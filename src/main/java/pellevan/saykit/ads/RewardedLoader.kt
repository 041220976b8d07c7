/*
 * Loads, keeps and shows rewarded ads from three sources: an ordered waterfall of mediation ad
 * units, a post-bidding store (bidStore) and a pre-bidding store (store). initIfNeeded builds one
 * MaxRewardedAd per unit id, then registers listeners and collectors of loadRequests. loadAds
 * walks the units in order through loadNext, moving to the next unit after each failure until one
 * loads. Loaded offers are kept per unit id in loadedAds, and each load calls scheduleReload,
 * which may emit on loadRequests after a delay; that emit restarts the waterfall and asks both
 * stores to load. selectBestAd compares offers from all sources, and showAd sends the chosen offer
 * back to its source.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdExpirationListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import pellevan.shared.common.TimeDiffer
import pellevan.shared.platform.CurrentDuration
import pellevan.shared.util.asString

internal class RewardedLoader(
    private val services: AdDependencies
) : AdServices {

    /**
     * Set once by initIfNeeded, so a second call does not create duplicate loaders or collectors.
     */
    private var enabled = false
    /**
     * True while a waterfall pass is running. onAdLoadFailed uses it to tell a failed first load,
     * which moves to the next unit, from a failed reload of a stored offer.
     */
    private var loading = false
    private var paused = false
    /**
     * Holds at most one pending reload, because scheduleReload cancels the previous job before
     * launching a new one.
     */
    private var reloadJob: Job? = null
    /**
     * Floor and floor position of the pass in progress; createAdInfo copies both into every offer
     * it builds.
     */
    private var currentFloor: Float? = null
    private var floorIndex: Int? = null
    /**
     * Consumed from the front, one floor per pass that starts at unit 0; loadAds refills it from
     * primaryStore.
     */
    private var floors: MutableList<Float>? = null
    /**
     * Indexed by floorIndex in getCurrentFloorBids.
     */
    private var bidIds: List<String>? = null
    /**
     * Set by showAd and reported in the RewardedDisplayed event.
     */
    private var selectionStrategy: OfferReason? = null
    /**
     * Becomes true once a load request reaches the pre-bidding store; selectBestAd then keeps
     * pre-bidding offers.
     */
    private var preBidPending = false

    /**
     * Waterfall order: adIndex points into this list, and index 0 is the only unit that receives a
     * floor.
     */
    private val loaders = ArrayList<MaxRewardedAd>()

    /**
     * Has no buffer, so emit suspends until every collector receives the value. Three collectors
     * share it: the waterfall restart, bidStore.loadAd and store.loadAd.
     */
    private val loadRequests = MutableSharedFlow<Unit>()

    /**
     * The buffer plus DROP_OLDEST means tryEmit in loadNext never suspends and keeps only the
     * newest signal for a slow collector.
     */
    private val nextLoadEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    private var firstLoad = true

    /**
     * Position of the unit being loaded in loaders; it runs past the end when every unit has
     * failed.
     */
    private var adIndex = 0
    private var loadStartedAt: Duration = Duration.ZERO
    private var lastReloadAt: Duration = Duration.ZERO

    /**
     * At most one offer per ad unit id. The loader callbacks, reload coroutines and callers all
     * read and write it.
     */
    private val loadedAds = ConcurrentHashMap<String, CatalogueOffer>()

    /**
     * Builds a JSON string for the click log that contains only the non-null fields, plus the
     * bids.
     */
    private fun buildAdUnitParams(adUnit: String?, adType: AdUnitType, floor: Float?, bids: List<String>?): String {
        val json = JsonObject()
        if (adUnit != null) {
            json.addProperty("ad_unit", adUnit)
        }
        val type = adType.value
        if (type != null) {
            json.addProperty("ad_unit_type", type)
        }
        if (floor != null) {
            json.addProperty("floor", floor)
        }
        json.addBids(bids)
        return json.toString()
    }

    /**
     * Picks the best loaded ad and the reason it was chosen.
     */
    fun selectBestAd(): Pair<CatalogueOffer, OfferReason>? {
        // Prunes first, so an offer whose loader is no longer ready is never returned.
        pruneExpired()

        val allAds = collectAds()

        // Non-pre-bidding offers always pass. A pre-bidding offer passes once a pre-bid load was
        // requested, or else only when pre_bidding_await is not true.
        val filteredAds = allAds.filter {
            when {
                !it.isPreBidding() -> true
                preBidPending -> true
                else -> !settings.config.ads_settings.pre_bidding_await.isTrue()
            }
        }

        val bestAd = filteredAds.maxWithOrNull(CatalogueOffer.comparator) ?: return null

        // With one candidate there was no choice, so the reason is NothingElse.
        if (filteredAds.size == 1) return bestAd to OfferReason.NothingElse

        val maxRevenue = bestAd.data.revenue
        // Another unit with the same revenue means the comparator broke a tie. For example,
        // revenues 0.02 and 0.02 give Priority, while 0.03 and 0.02 give HighestRevenue.
        val hasPriority = filteredAds.any {
            it.data.adUnitId != bestAd.data.adUnitId && it.data.revenue == maxRevenue
        }

        return bestAd to if (hasPriority) OfferReason.Priority else OfferReason.HighestRevenue
    }

    private fun pruneExpired() {
        // Drops an entry only when its loader exists and is not ready; entries with no matching
        // loader are kept.
        loadedAds.entries.removeIf { (adUnitId, _) ->
            val loader = loaders.firstOrNull { it.adUnitId == adUnitId }
            loader != null && !loader.isReady
        }

        bidStore.clearOutdatedAdIfAny()
        store.clearOutdatedAdIfAny()
    }

    fun collectAds(): List<CatalogueOffer> {
        val result = mutableListOf<CatalogueOffer>()
        result += loadedAds.values

        bidStore.loadedAd?.let { result.add(it) }

        store.loadedAd?.let { result.add(it) }

        return result
    }

    private fun loadNext() {
        // getOrNull returns null once adIndex passes the last unit, for example adIndex 3 with
        // three loaders, which ends the pass.
        val loader = loaders.getOrNull(adIndex)
        if (loader == null) {
            loading = false
            return
        }

        // A unit that already holds an offer is not loaded again; the pass stops there and its
        // reload is rescheduled.
        if (loadedAds.containsKey(loader.adUnitId)) {
            loading = false
            loadedAds[loader.adUnitId]?.let { scheduleReload(it) }
            return
        }

        loading = true
        // A floor is applied only to the first unit, and only when there are several units. Each
        // pass takes the next floor from the list, and floorIndex counts 0, 1, 2… to match it. An
        // empty list clears floorIndex and the unit's floor.
        if (adIndex == 0 && loaders.size > 1) {
            val floor = floors?.removeFirstOrNull()
            currentFloor = floor
            if (floor != null) {
                // With floors [5.0, 3.0], the first pass gets floor 5.0 at index 0 and the next
                // pass gets floor 3.0 at index 1, so getCurrentFloorBids picks bidIds[0] and then
                // bidIds[1].
                val index = (floorIndex ?: -1) + 1
                floorIndex = index
                loader.setExtraParameter("jC7Fp", floor.asString)
            } else {
                floorIndex = null
                loader.setExtraParameter("jC7Fp", null)
            }
        } else {
            currentFloor = null
            floorIndex = null
        }

        logger.debug("[AdRewardedLoader][loadNext] currentFloor=$currentFloor")

        // Recorded before loadAd so createAdInfo can store when this load began.
        loadStartedAt = currentDuration.value
        nextLoadEvents.tryEmit(Unit)
        loader.loadAd()
    }

    // Waits out the remaining server-side reload delay before the first load.
    private suspend fun awaitReloadDelay() {
        // Returns at once when awaitLoad gives null, so there is no wait.
        store.awaitLoad() ?: return
        val startedAt = currentDuration.value
        // The update wait is capped at 7 seconds; a timeout or an update that is not ready skips
        // the delay.
        val response = withTimeoutOrNull(7.seconds) {
            primaryStore.awaitUpdate()
        }
        if (response?.isReady != true) {
            return
        }

        val serverDelay = primaryStore.safeReloadDelay
        // Subtracts the time already spent waiting. For example, a server delay of 10 with 3
        // seconds elapsed leaves 7 seconds.
        val remainingDelay = serverDelay?.toDouble()?.seconds?.minus(timeDiffer.getDiff(startedAt))

        // inWholeSeconds truncates, so a remainder under one second, such as 0.8 seconds, is not
        // waited out.
        if (remainingDelay == null || remainingDelay.inWholeSeconds <= 0) {
            return
        }

        delay(remainingDelay)
    }

    private fun scheduleReload(adInfo: CatalogueOffer) {
        // While paused, no reload is scheduled and the offer stays as it is.
        if (paused) {
            return
        }
        reloadJob?.cancel()
        reloadJob = scope.launch { reloadAfterDelay(adInfo) }
    }

    private fun onAdReloadFailed(events: ProducerScope<ReloadFailedEvent>, error: AdLoadError, adInfo: CatalogueOffer) {
        logger.warning("[AdRewardedLoader][onAdReloadFailed] error=$error, oldAdInfo=$adInfo")

        // The failed unit's offer is discarded before the event is sent, so listeners see the map
        // without it.
        loadedAds.remove(adInfo.data.adUnitId)

        events.trySend(ReloadFailedEvent(error, adInfo))
        // Once no offer is left, the pending reload job reference is cleared.
        if (loadedAds.isEmpty()) {
            scope.launch { onAllReloadsFinished() }
        }
    }

    /**
     * Called by the SDK expiration listener when it replaces an expired ad on its own.
     */
    private fun onAdReloaded(channel: SendChannel<AdReloadedEvent>, expiredAd: MaxAd, newAd: MaxAd) {
        logger.debug("[AdRewardedLoader][onAdReloaded] expiredAd=$expiredAd, newAd=$newAd")

        val data = AdDataFactory.build(newAd)
        val oldInfo = loadedAds[expiredAd.adUnitId]

        // Keeps the old offer's fields and swaps in the new data and time; when no old offer
        // exists, a fresh offer is built from the current floor state.
        val info = if (oldInfo != null) {
            CatalogueOffer.copyReloaded(oldInfo, data, currentDuration.value)
        } else {
            createAdInfo(data)
        }

        loadedAds[newAd.adUnitId] = info

        // oldInfo can be null in the event when the expired unit had no stored offer.
        val event = AdReloadedEvent(oldInfo, info)
        channel.trySend(event)
    }

    /**
     * Reads the current floor state, start time and last reload time, so the offer reflects
     * whatever pass is in progress when it is called. In onAdLoaded it runs before lastReloadAt is
     * refreshed.
     */
    private fun createAdInfo(data: AdData): CatalogueOffer {
        val adType = if (currentFloor != null) AdUnitType.Floor else AdUnitType.Default

        val currentFloorBids = getCurrentFloorBids()

        return CatalogueOffer(
            data = data,
            adType = adType,
            loadedAt = loadStartedAt,
            loadStoppedAt = lastReloadAt,
            currentFloor = currentFloor,
            floorIndex = floorIndex,
            bids = currentFloorBids
        )
    }

    /**
     * Falls back to a freshly built offer, and logs and tracks a warning, when an SDK callback
     * reports a unit with no stored offer.
     */
    private fun getOrCreateAdInfo(ad: AdData, caller: String): CatalogueOffer {
        val info = loadedAds[ad.adUnitId]
        if (info == null) {
            val message = "[AdInterstitialLoader][$caller] adInfo not found for id=${ad.adUnitId}, creating fallback"
            logger.warning(message)
            mediation.trackEvent("sk_warning", message = message)
            return createAdInfo(ad)
        }
        return info
    }

    /**
     * In Always mode every stored offer is considered; otherwise floor offers are skipped and only
     * Default offers count.
     */
    private fun findBestAd(mode: FetchMode) = loadedAds.values
        .filter { mode == FetchMode.Always || it.adType == AdUnitType.Default }
        .maxWithOrNull(CatalogueOffer.comparator)

    suspend fun loadAds() {
        // Only the first call waits out the server reload delay.
        if (firstLoad) {
            firstLoad = false
            awaitReloadDelay()
        }

        val loadMode = bidStore.loadMode ?: FetchMode.Default

        // With post_bidding_fetch on, a reload is scheduled for the best Default offer, but a new
        // waterfall pass still starts below.
        if (settings.config.ads_settings.post_bidding_fetch.isTrue() && loadMode == FetchMode.Default) {
            val bestAd = findBestAd(loadMode)
            if (bestAd != null) {
                scheduleReload(bestAd)
            }
        }

        // With post_bidding_fetch off, an existing offer only gets its reload rescheduled and no
        // new pass starts. If only floor offers exist in Default mode, findBestAd returns null and
        // loading goes ahead.
        if (!settings.config.ads_settings.post_bidding_fetch.isTrue() && loadedAds.isNotEmpty()) {
            val bestAd = findBestAd(loadMode)
            if (bestAd != null) {
                scheduleReload(bestAd)
                return
            }
        }

        if (loading) {
            val message = "[AdRewardedLoader][load] skip loading, already in progress"
            logger.warning(message)
            mediation.trackEvent("sk_warning", message = message)
            return
        }

        // Refills floors and bids for the new pass; the loadRequests restart does not, so it keeps
        // consuming the remaining floors.
        floors = primaryStore.floors?.toMutableList()
        bidIds = primaryStore.getBidIds()

        currentFloor = null
        floorIndex = null

        adIndex = 0
        loadNext()
    }

    suspend fun showAd(adInfo: CatalogueOffer, selectionStrategy: OfferReason, placement: String, onEnd: Boolean) {
        this.selectionStrategy = selectionStrategy

        when (adInfo.adType) {
            AdUnitType.Default,
            AdUnitType.Floor -> {
                // Marks the offer before looking for a loader, so the mark is set even when the
                // show is abandoned below.
                loadedAds[adInfo.data.adUnitId]?.markShowing(onEnd)
                val loader = loaders.firstOrNull { it.isReady && it.adUnitId == adInfo.data.adUnitId }
                // With no ready loader for the unit, the stale offer is removed and nothing is
                // shown.
                if (loader == null) {
                    val message = "[AdRewardedLoader][show] No ready loader found for placement=$placement"
                    logger.warning(message)
                    mediation.trackEvent("sk_error", message = "Can\u2019t find actual rewarded loader for adUnit=${adInfo.data.adUnitId}")
                    loadedAds.remove(adInfo.data.adUnitId)
                    return
                }
                val activity = dispatcher.getActivity()
                // Custom data carries the placement and the offer's floor and floor index.
                loader.showAd(null, network.buildCustomData(placement, adInfo.currentFloor, adInfo.floorIndex), activity)
            }
            AdUnitType.PostBidding -> bidStore.show(placement, this.selectionStrategy, onEnd)
            AdUnitType.PreBidding -> store.show(placement, this.selectionStrategy, onEnd)
            AdUnitType.Lite -> throw UnsupportedOperationException("Rewarded lite ad is not supported")
        }
    }

    suspend fun initIfNeeded(amazonAdId: String?, adIds: List<String>?, adPostBiddingId: String?, adPreBiddingId: String?) {
        logger.debug("[AdRewardedLoader][initIfNeeded] amazonAdId=$amazonAdId, adIds=$adIds, adPostBiddingId=$adPostBiddingId, adPreBiddingId=$adPreBiddingId")

        // Nothing to do unless there are waterfall units or a pre-bidding id.
        if (adIds.isNullOrEmpty() && adPreBiddingId == null) {
            return
        }

        if (enabled) {
            return
        }
        enabled = true

        if (!adIds.isNullOrEmpty()) {
            val sdk = requestClient.setupMediation()
            val activity = dispatcher.getActivity()
            adIds.forEach { id ->
                val adLoader = MaxRewardedAd.getInstance(id, sdk, activity)
                // With several units, the SDK's automatic retries are turned off, so a failure
                // reaches onAdLoadFailed and the waterfall moves to the next unit.
                if (adIds.size > 1) {
                    adLoader.setExtraParameter("disable_auto_retries", "true")
                }

                loaders.add(adLoader)
            }
        }

        // Inside each awaitInit block, this is the ProducerScope that the listeners use to send
        // events. The order matters: loader listeners and the waterfall collector come first, then
        // the Amazon result, then post-bidding and finally pre-bidding.
        awaitInit<Any> { prepareLoaderState(this) }

        amazonAdId?.let {
            // Every loader gets either the Amazon error or the Amazon response as a local extra
            // parameter.
            when (val amazonAdInfo = scheduler.fetchAd(it)) {
                is AdErrorHolder -> {
                    loaders.forEach { loader -> loader.setLocalExtraParameter("amazon_ad_error", amazonAdInfo.adError) }
                }

                is DtbResponseHolder -> {
                    loaders.forEach { loader -> loader.setLocalExtraParameter("amazon_ad_response", amazonAdInfo.response) }
                }
            }
        }

        bidStore.initIfNeeded(adPostBiddingId)

        awaitInit<Any> { prepareBidderState() }

        awaitInit<Any> { prepareBidderListener(this) }

        store.initIfNeeded(adPreBiddingId)

        awaitInit<Any> { finishInitState(this) }
    }

    private fun onAllReloadsFinished() {
        reloadJob = null
    }

    private fun prepareLoaderState(events: ProducerScope<Any>) {
        loaders.forEach { loader ->
            setupListener(loader, events)
        }

        // Each load request restarts the waterfall at unit 0 without refilling floors.
        loadRequests
            .onEach {
                adIndex = 0
                loadNext()
            }
            .launchIn(scope)
    }

    private fun setupListener(loader: MaxRewardedAd, events: ProducerScope<Any>) {
        loader.setListener(
            object : MaxRewardedAdListener {

                override fun onAdClicked(ad: MaxAd) {
                    val adInfo = getOrCreateAdInfo(AdDataFactory.build(ad), "onAdClicked")
                    logger.debug("[AdRewardedLoader][onAdClicked] ${buildAdUnitParams(ad.adUnitId, adInfo.adType, adInfo.currentFloor, adInfo.bids)}")
                    events.trySend(RewardedClicked)
                }

                override fun onAdDisplayed(ad: MaxAd) {
                    logger.debug("[AdRewardedLoader][AdDisplayed]")
                    events.trySend(RewardedDisplayed(getOrCreateAdInfo(AdDataFactory.build(ad), "onAdDisplayed"), selectionStrategy))
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    logger.warning("[AdRewardedLoader][AdDisplayFailed] ad=$ad, error=$error")
                    val adInfo = getOrCreateAdInfo(AdDataFactory.build(ad), "onAdDisplayFailed")
                    loadedAds.remove(ad.adUnitId)
                    events.trySend(RewardedDisplayFailed(AdError(error), adInfo))
                }

                override fun onAdHidden(ad: MaxAd) {
                    logger.debug("[AdRewardedLoader][AdHidden]")
                    // The shown ad is gone: the next load fills its unit again.
                    val adInfo = getOrCreateAdInfo(AdDataFactory.build(ad), "onAdHidden")
                    loadedAds.remove(ad.adUnitId)
                    events.trySend(RewardedClosed(adInfo))
                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    logger.warning("[AdRewardedLoader][AdLoadFailed] adUnitId=$adUnitId, error=$error")

                    // During a pass, a failure moves to the next unit. For example, with units A,
                    // B and C, when all three fail adIndex reaches 3, loadNext clears loading and
                    // RewardedLoadFailed is sent. The event is also sent when the next unit
                    // already holds an offer, because loadNext stops there.
                    if (loading) {
                        adIndex++
                        loadNext()
                        if (!loading) events.trySend(RewardedLoadFailed(AdLoadError(error)))
                        return
                    }
                    // Outside a pass, the failure belongs to a reload of a stored offer.
                    loadedAds[adUnitId]?.let { onAdReloadFailed(events, AdLoadError(error), it) }
                }

                override fun onAdLoaded(ad: MaxAd) {
                    logger.debug("[AdRewardedLoader][AdLoaded]")

                    val newAdInfo = createAdInfo(AdDataFactory.build(ad))
                    // Replaces any previous offer for this unit.
                    loadedAds[ad.adUnitId] = newAdInfo

                    // Ends the pass, so the next pass starts again at unit 0 and later failures
                    // count as reload failures.
                    if (loading) {
                        adIndex = 0
                        loading = false
                        lastReloadAt = currentDuration.value
                    }
                    events.trySend(RewardedLoaded(newAdInfo))
                    // Starts the reload timer for the new offer.
                    scheduleReload(newAdInfo)
                }

                override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                    logger.debug("[AdRewardedLoader][UserRewarded]")
                    events.trySend(RewardedRewardReceived(getOrCreateAdInfo(AdDataFactory.build(ad), "onUserRewarded")))
                }
            }
        )
        loader.setRevenueListener { events.trySend(RewardedRevenuePaid(AdDataFactory.build(it))) }
        loader.setExpirationListener(
            object : MaxAdExpirationListener {
                override fun onExpiredAdReloaded(expiredAd: MaxAd, newAd: MaxAd) {
                    onAdReloaded(events, expiredAd, newAd)
                }
            }
        )
    }

    private fun getCurrentFloorBids(): List<String>? {
        // Returns null when no floor index is set or the index is outside bidIds. For example,
        // floorIndex 1 with bidIds [a, b, c] gives [b].
        val index = floorIndex ?: return null
        val bid = bidIds?.getOrNull(index) ?: return null
        return listOf(bid)
    }

    private suspend fun reloadAfterDelay(adInfo: CatalogueOffer) {
        // The reload wait in seconds is taken from the offer's currentFloor, so a floor of 2.5
        // waits 2.5 seconds before emitting.
        val seconds = adInfo.currentFloor ?: 0f
        // Without a floor there is no reload: the stored offer stays until it is shown.
        if (seconds <= 0f) return
        if (seconds > 0) {
            delay(seconds.toDouble().seconds)
        }

        // Suspends until every loadRequests collector has taken the request.
        loadRequests.emit(Unit)
    }

    private fun prepareBidderState() {
        // Every load request also asks the post-bidding store to load.
        loadRequests
            .onEach {
                bidStore.loadAd()
            }
            .launchIn(scope)
    }

    private fun prepareBidderListener(events: ProducerScope<Any>) {
        bidStore.setupListener(this, events)
    }

    private fun finishInitState(events: ProducerScope<Any>) {
        loadRequests
            .onEach {
                // Set before store.loadAd, so selectBestAd can keep pre-bidding offers from then
                // on.
                preBidPending = true
                store.loadAd()
            }
            .launchIn(scope)

        store.setupListener(this, events)
    }

    /**
     * These overrides forward each AdServices dependency from services, so the class holds no
     * dependencies of its own.
     */
    override val logger: Logger
        get() = services.logger

    override val dispatcher: AppDispatcher
        get() = services.dispatcher

    override val scope: CoroutineScope
        get() = services.scope

    override val network: RequestBuilder
        get() = services.network

    override val requestClient: AdRequestClient
        get() = services.requestClient

    override val settings: ConfigRepository
        get() = services.settings

    override val mediation: MaxMediator
        get() = services.mediation

    override val primaryStore: LiveUpdatesManagerImpl
        get() = services.primaryStore

    override val store: RewardedLiteLoader
        get() = services.store

    override val bidStore: RewardedBidLoader
        get() = services.bidStore

    override val scheduler: Scheduler
        get() = services.scheduler

    override val timeDiffer: TimeDiffer
        get() = services.timeDiffer

    override val currentDuration: CurrentDuration
        get() = services.currentDuration
}
