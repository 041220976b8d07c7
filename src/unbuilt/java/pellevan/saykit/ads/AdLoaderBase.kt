/*
 * Abstract post-bid ad loader that keeps per-format loading state and applies the post-bidding
 * config to decide whether, and at what price, to load. updateConfig sets the limits, and
 * initIfNeeded arms the loader once a non-null id arrives. canLoadAd then gates load, which
 * derives a CPM from the source offer and hands it to the subclass's loadWithPrice. The loaded
 * offer, stored through setLoadedAd, stays in loadedAd until a failed show or clearOutdatedAdIfAny
 * drops it. Shared services come from deps through the ServiceBase getters.
 */
package pellevan.saykit.ads

import kotlin.time.Duration

internal abstract class AdLoaderBase(
    private val deps: SdkServices,
) : PostBidLoader, ServiceBase {

    override val logger
        get() = deps.logger

    override val reportingTag
        get() = deps.reportingTag

    override val sessionStore
        get() = deps.sessionStore

    override val currentDuration
        get() = deps.currentDuration

    override val timeDiffer
        get() = deps.timeDiffer

    override val adsConfig
        get() = deps.adsConfig

    override val requestSender
        get() = deps.requestSender

    abstract val logTag: String
    abstract val adFormat: AdFormatType

    abstract suspend fun fetchAd(maxAdId: String?)
    abstract suspend fun loadWithPrice(price: Float): CatalogueOffer?
    abstract suspend fun showAd(placement: String?)

    private fun debug(tag: String, message: String) {
        (logger as AdLogger).log("[$logTag][$tag] $message")
    }

    private fun warn(tag: String, message: String) {
        (logger as AdLogger).warn("[$logTag][$tag] $message")
    }

    // --------- DATA ---------

    private var loadTimes: Int? = null
    private var loadMode: LoadMode? = null
    private var revenueMultiplier: Float? = null
    /**
     * Set from the config's tryPostBidding and cleared by every load, so it lets a first attempt
     * through even when loadTimes is 0.
     */
    private var forceTry = false

    private var sourceAd: CatalogueOffer? = null

    private var lastPrice: Float? = null
    private var retryCount: Int = 0

    private var initialized: Boolean = false

    private var pendingShowParams: OfferReason? = null

    private var loadedAd: CatalogueOffer? = null

    private var loadStartTime = Duration.ZERO
    private var initTime = Duration.ZERO

    // --------- PUBLIC API ---------

    fun canLoadAd(ad: CatalogueOffer, forceRetry: Boolean): Boolean {
        if (!initialized) return false

        when {
            loadedAd != null -> {
                debug("canLoadAd", "Ad is already loaded; skipping load attempt")
                return false
            }
            !forceTry && loadTimes == 0 -> {
                debug("canLoadAd", "Initial load attempt not allowed (forceTry=$forceTry, loadTimes=$loadTimes)")
                return false
            }
            // With loadTimes=2, a non-forced load leaves retryCount=1 and one forced retry raises
            // it to 2, so the next forced check fails here.
            forceRetry && retryCount >= loadTimes!! -> {
                debug(
                    "canLoadAd",
                    "Retry limit reached (retryCount=$retryCount, loadTimes=$loadTimes); skipping further retries",
                )
                return false
            }
        }

        // Always admits any offer, and ByType admits only Default units. A null mode, before any
        // config arrives, admits none.
        return loadMode == LoadMode.Always || loadMode == LoadMode.ByType && ad.unitType == AdUnitType.Default
    }

    fun currentAd(): CatalogueOffer? = loadedAd

    fun createAdInfo(data: AdData): CatalogueOffer {
        // Timing comes from the latest load call, and price and multiplier from the last computed
        // CPM.
        return CatalogueOffer(
            offer = data,
            unitType = AdUnitType.PostBidding,
            loadStartTime = loadStartTime,
            initTime = initTime,
            postBiddingPrice = lastPrice,
            postBiddingRevenueMultiplier = revenueMultiplier,
        )
    }

    fun getOrCreateAdInfo(data: AdData, tag: String): CatalogueOffer {
        // The fallback offer is returned but not stored, so repeated calls keep warning and
        // tracking.
        return loadedAd ?: run {
            warn(
                tag,
                "adInfo not found for id=${data.adUnitId}, creating fallback",
            )

            Analytics.track(
                reportingTag,
                "sk_warning",
                message = "[$logTag][$tag] adInfo not found for id=${data.adUnitId}, creating fallback",
            )

            createAdInfo(data)
        }
    }

    fun setLoadedAd(ad: CatalogueOffer) {
        loadedAd = ad
    }

    open suspend fun initIfNeeded(maxAdId: String?) {
        debug("initIfNeeded", "maxAdId=$maxAdId")

        // A null id leaves the loader uninitialised so a later call can still arm it, and fetchAd
        // runs at most once.
        if (maxAdId == null) return

        if (initialized) return
        initialized = true

        fetchAd(maxAdId)
    }

    open suspend fun load(ad: CatalogueOffer, forceRetry: Boolean): CatalogueOffer? {
        if (!initialized) return null

        debug("load", "sourceAd=$ad")

        // Only a non-forced load resets the counter, so forced retries accumulate toward
        // loadTimes.
        if (!forceRetry) {
            retryCount = 0
        }

        // An already loaded ad is returned without touching the source offer, the price or the
        // start time.
        if (loadedAd != null) {
            debug("load", "skip loading, ad is already loaded")
            return loadedAd
        }

        sourceAd = ad
        forceTry = false
        retryCount += 1
        // The start time feeds both the error duration in reportLoadError and the offers built by
        // createAdInfo.
        loadStartTime = currentDuration.value

        val rawRevenueUsd = ad.offer.revenue.toFloat()
        // Revenue is scaled by the multiplier (default 1) and by 1000, e.g. 0.002 × 1.5 × 1000 =
        // 3.0.
        val cpm = (rawRevenueUsd * (revenueMultiplier ?: 1f)) * 1000
        lastPrice = cpm

        return loadWithPrice(cpm)
    }

    fun reportLoadError(error: LoadFailure) {
        // Whole seconds elapsed since the last load started, truncated.
        val loadTimeSeconds = timeDiffer.getDiff(loadStartTime).inWholeSeconds.toInt()
        Analytics.track(
            reportingTag,
            "sk_external_ad_error",
            duration = loadTimeSeconds,
            interstitial = if (adFormat == AdFormatType.Interstitial) 0 else 1,
            adSource = AdUnitType.PostBidding.value,
            message = AdJsonMapper.describeError(error.error),
            data = sourceAd?.asTrackOffer(),
        )
    }

    open suspend fun show(
        placement: String?,
        showParams: OfferReason,
        force: Boolean,
    ) {
        val ad = loadedAd
        // The forced flag is written on the offer even when the show is then refused.
        ad?.isForced = force

        if (isReady && ad != null) {
            // Show parameters are kept before showAd runs so later callbacks can use them.
            pendingShowParams = showParams
            showAd((requestSender as RequestSenderImpl).buildPlacement(placement, ad.price, null))
        } else {
            warn("show", "Ad is not ready, placement=$placement")

            Analytics.track(
                reportingTag,
                "sk_error",
                message = "Can’t find actual post bid ${adFormat.asText()} loader for adUnit=${loadedAd?.offer?.adUnitId}",
            )

            // Dropping the offer lets canLoadAd and load start a fresh attempt.
            loadedAd = null
        }
    }

    fun clearOutdatedAdIfAny() {
        // An ad is discarded only when the subclass reports it is no longer ready.
        if (!isReady && loadedAd != null) {
            warn(
                "clearOutdatedAdIfAny",
                "Removing ad=${loadedAd?.offer?.adUnitId} since loader is not ready",
            )
            loadedAd = null
        }
    }

    fun updateConfig(config: AdPostBiddingConfig) {
        debug("updateConfig", "config=$config")

        loadTimes = config.times
        loadMode = config.frequency
        revenueMultiplier = config.coefficient
        forceTry = config.tryPostBidding.orFalse()
    }
}
