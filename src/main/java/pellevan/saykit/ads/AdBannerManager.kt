/*
 * Shows one web banner ad at the bottom of the current activity and turns its SDK callbacks into
 * events. On the first initIfNeeded call, a coroutine waits for an activity and builds a MaxAdView
 * from the first web ad id on the main context. It loads the view and sends load, failure,
 * display, click and revenue callbacks into the shared events flow. The combined isVisible and
 * loaded flags drive render, which attaches the view inside a coloured frame or detaches it. A
 * second coroutine collects those events and passes banner events to BannerEventLambda, while the
 * floor and timeout helpers read values from ads settings.
 */
package pellevan.saykit.ads

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext

internal class AdBannerManager(
    appComponent: AppComponent,
) : AppComponent by appComponent {
    val dependencies get() = ads

    /**
     * With no replay, this buffer lets tryEmit from SDK callbacks succeed without suspending while
     * up to 16 events wait for a collector; once the buffer is full, tryEmit returns false and the
     * event is lost.
     */
    private val events = MutableSharedFlow<Any>(extraBufferCapacity = 16)

    /**
     * Set by the first initIfNeeded call, so later calls return before creating a second view or
     * collector.
     */
    private var initialized = false
    /**
     * Created on the first show and then reused; hiding detaches it from the screen but keeps this
     * reference.
     */
    private var bannerLayout: FrameLayout? = null

    /** Whether the banner is wanted on screen, and whether an ad has loaded into it: it shows while both hold. */
    val isVisible = MutableStateFlow(false)
    /**
     * Set to true by onAdLoaded; nothing in this class sets it back to false.
     */
    val loaded = MutableStateFlow(false)
    private val pendingAds = arrayListOf<Any>()

    // Floor type 1 takes the higher of the banner and native revenues, type 2 the lower one
    private fun selectBannerFloor(adUnits: List<AdUnit>): Float? {
        // With fewer than two units, an unknown floor type, or either revenue missing, no floor is
        // chosen and the result is null. For example, banner 0.8 and native 0.5 give 0.8 under
        // type 1 and 0.5 under type 2.
        if (adUnits.size > 1) {
            when (adsConfig.getAdsSettings().banner_floor_type) {
                1 -> {
                    val bannerRevenue = adUnits.find { it.type == AdFormatType.BannerBase }?.getAd()?.revenue
                    val nativeRevenue = adUnits.find { it.type == AdFormatType.NativeBase }?.getAd()?.revenue

                    if (bannerRevenue != null && nativeRevenue != null) {
                        return (if (bannerRevenue > nativeRevenue) bannerRevenue else nativeRevenue).toFloat()
                    }
                    return null
                }
                2 -> {
                    val bannerRevenue = adUnits.find { it.type == AdFormatType.BannerBase }?.getAd()?.revenue
                    val nativeRevenue = adUnits.find { it.type == AdFormatType.NativeBase }?.getAd()?.revenue

                    if (bannerRevenue != null && nativeRevenue != null) {
                        return (if (bannerRevenue > nativeRevenue) nativeRevenue else bannerRevenue).toFloat()
                    }
                    return null
                }
            }
        }

        return null
    }

    private fun createBannerLayout(): FrameLayout {
        return FrameLayout(context).apply {
            setBackgroundColor(
                try {
                    // A colour string that cannot be parsed falls back to white instead of failing
                    // layout creation.
                    Color.parseColor(adsConfig.getAdsSettings().banner_bg_color)
                } catch (e: Throwable) {
                    Color.WHITE
                }
            )
            // The empty listener makes the frame clickable, so taps on its padding are consumed
            // there and do not reach views underneath.
            setOnClickListener {}
        }
    }

    private fun getWebRefreshTimeout(adsSettings: AdsSettings): Duration {
        // The setting is in seconds; any value below minRefreshTimeout, such as 0, is logged,
        // reported as sk_warning and replaced by that minimum.
        val timeout = adsSettings.banner_refresh_timeout.toDuration(DurationUnit.SECONDS)

        if (timeout < minRefreshTimeout) {
            "[AdBannerManager][getWebRefreshTimeout] timeout=$timeout".also {
                logger.warning(it)
                analytics.logEvent("sk_warning", extra = it)
            }

            return minRefreshTimeout
        }

        return timeout
    }

    private fun getNativeRefreshTimeout(adsSettings: AdsSettings): Duration {
        // The same seconds-to-Duration conversion and minimum clamp as the web timeout, applied to
        // native_refresh_timeout.
        val timeout = adsSettings.native_refresh_timeout.toDuration(DurationUnit.SECONDS)

        if (timeout < minRefreshTimeout) {
            "[AdBannerManager][getNativeRefreshTimeout] timeout=$timeout".also {
                logger.warning(it)
                analytics.logEvent("sk_warning", extra = it)
            }

            return minRefreshTimeout
        }

        return timeout
    }

    private fun getEffectiveFloorCoef(): Float? {
        // A non-positive settings coefficient counts as absent, so with no live value a
        // coefficient of 0 gives null.
        val default = adsConfig.getAdsSettings()
            .takeIf { it.banner_floor_coef > 0f }
            ?.banner_floor_coef

        val liveUpdates = floorSource

        // The live coefficient from floorSource is read under its lock and wins over the settings
        // value whenever it is non-null.
        return synchronized(liveUpdates.lock) {
            liveUpdates.floorCoef ?: default
        }
    }

    private fun removeFromParent(view: View) {
        // A view with no ViewGroup parent is left as it is; removal failures are logged and
        // reported instead of being thrown.
        val parent = view.parent as? ViewGroup ?: return

        try {
            parent.removeView(view)
        } catch (t: Throwable) {
            logger.error("[AdBannerManager][removeFromParent]", t)
            analytics.logEvent("sk_exception", extra = "[AdBannerManager][removeFromParent]", errorMessage = t.message)
            crashReporter.recordException(t)
        }
    }

    private fun removeAllViewsFrom(layout: FrameLayout) {
        try {
            layout.removeAllViews()
        } catch (t: Throwable) {
            logger.error("[AdBannerManager][removeAllViewsFrom]", t)
            analytics.logEvent("sk_exception", extra = "[AdBannerManager][removeAllViewsFrom]", errorMessage = t.message)
            crashReporter.recordException(t)
        }
    }

    private fun render(adView: View, activity: Activity?) {
        // A null activity means hide: the frame is emptied and detached but not discarded.
        if (activity == null) {
            logger.debug("[AdBannerManager][render][hide]")

            bannerLayout?.apply {
                removeAllViewsFrom(this)
                removeFromParent(this)
            }
        } else {
            logger.debug("[AdBannerManager][render][show]")

            val layout = bannerLayout ?: createBannerLayout().also {
                bannerLayout = it
            }

            // Both views are detached from earlier parents first, because Android throws when a
            // view that still has a parent is added again.
            removeAllViewsFrom(layout)
            removeFromParent(layout)
            removeFromParent(adView)

            fun Int.dpToPx(): Int {
                val dpi = systemInfo.calculateScreen().dpi
                // Integer math with 160 dpi as the baseline, e.g. 50 dp at 480 dpi gives 50 * 480
                // / 160 = 150 px.
                return this * dpi / 160
            }

            // Negative heights are clamped to 0; the ad keeps this height and is centred inside
            // the taller frame.
            val adHeight = adSdk.bannerFormat.value.size.height.coerceAtLeast(0)
            val layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                adHeight.dpToPx(),
                Gravity.CENTER
            )

            layout.addView(adView, layoutParams)

            activity.findViewById<ViewGroup?>(android.R.id.content)?.let {
                val bgPadding = adsConfig.getAdsSettings().banner_bg_padding
                val bannerHeight = adSdk.bannerFormat.value.size.height.coerceAtLeast(0)
                // The frame height is the banner height plus the padding: 50 dp plus 10 dp at 320
                // dpi gives 60 * 320 / 160 = 120 px. If the content view is missing, the frame
                // stays unattached.
                val bgHeight = (bannerHeight + bgPadding.coerceAtLeast(0)).dpToPx()

                it.addView(
                    layout,
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        bgHeight,
                        Gravity.BOTTOM
                    )
                )
            }
        }
    }

    private suspend fun computeBidFloors(bids: ArrayList<BidUnit>, adUnit: AdUnit) {
        // A BidRequest is emitted only when there are at least two bids; each list holds the
        // bidding price, then the base price, with -1.0 for a format that has no bid.
        if (bids.size > 1) {
            val nativeFloors = listOf(
                bids.find { it.adUnit.type == AdFormatType.NativeBidding }?.getPrice() ?: -1.0,
                bids.find { it.adUnit.type == AdFormatType.NativeBase }?.getPrice() ?: -1.0
            )
            val bannerFloors = listOf(
                bids.find { it.adUnit.type == AdFormatType.BannerBidding }?.getPrice() ?: -1.0,
                bids.find { it.adUnit.type == AdFormatType.BannerBase }?.getPrice() ?: -1.0
            )
            val bidRequest = BidRequest(
                adUnit.type.isNative(),
                nativeFloors, bannerFloors,
            )
            events.emit(bidRequest)
        }
    }

    suspend fun initIfNeeded(
        amazonLeaderAdId: String,
        amazonNormalAdId: String,
        nativeAdIds: List<String>,
        webAdIds: List<String>,
    ) {
        logger.debug("[AdBannerManager][initIfNeeded] amazonLeaderAdId=$amazonLeaderAdId, amazonNormalAdId=$amazonNormalAdId, nativeAdIds=$nativeAdIds, webAdIds=$webAdIds")

        // The flag is set before any work starts, so even a call that ends early counts as the one
        // initialization.
        if (initialized) return else initialized = true

        val amazonAdId = when {
            adSdk.isLeaderFormat() -> amazonLeaderAdId
            else -> amazonNormalAdId
        }

        // Web

        runInScope {
            // With no web ad id, the web coroutine ends without creating a view, and the banner
            // never loads.
            val adId = webAdIds.firstOrNull() ?: return@runInScope
            val activity = activityProvider.awaitActivity()
            // The view is built, loaded and rendered on the main context because Android views
            // must be touched on the main thread.
            withContext(main) {
                val view = MaxAdView(adId, activity)
                // Each later event reports its time measured from this load start.
                val loadStart = currentDuration.value
                view.setListener(object : MaxAdViewAdListener {
                    override fun onAdLoaded(ad: MaxAd) {
                        loaded.value = true
                        events.tryEmit(BannerLoaded(timeDiffer.getDiff(loadStart), AdData(ad), AdFormatType.BannerBase, null, null, null, false))
                    }

                    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                        val tracker = noFillTracker
                        // Only the first no-fill is timed: the tracker keeps its earliest
                        // noFillTime until something else clears it.
                        if (AdJsonMapper.isNoFillError(error) && tracker.noFillTime == null) tracker.noFillTime = currentDuration.value
                        events.tryEmit(BannerError(adUnitId, AdFormatType.BannerBase, null, null, null, timeDiffer.getDiff(loadStart), AdError(error)))
                    }

                    override fun onAdDisplayed(ad: MaxAd) {
                        events.tryEmit(BannerShowRequest(AdData(ad), AdFormatType.BannerBase, null, null, null, false, timeDiffer.getDiff(loadStart), listOf(ad.networkName)))
                    }

                    override fun onAdClicked(ad: MaxAd) {
                        events.tryEmit(BannerClicked(AdData(ad), AdFormatType.BannerBase, null, null, null, false))
                    }

                    override fun onAdHidden(ad: MaxAd) {}

                    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}

                    override fun onAdExpanded(ad: MaxAd) {}

                    override fun onAdCollapsed(ad: MaxAd) {}
                })
                view.setRevenueListener { events.tryEmit(AdRevenuePaid(AdData(it))) }
                view.loadAd()
                // On screen while wanted and loaded, on the activity attached then.
                combine(isVisible, loaded) { visible, isLoaded -> visible && isLoaded }.distinctUntilChanged().onEach {
                    // Launched in the withContext scope, so this block stays suspended for as long
                    // as the flow is collected.
                    render(view, if (it) (ServiceLocator2.eventLogger.value as ActivityEventLoggerImpl).activity else null)
                }.launchIn(this)
            }
        }

        // The banner's events make its analytics and flows.
        runInScope {
            val bannerManager = ads.bannerManager
            // Events that are not a BannerEvent are ignored by this collector.
            events.collect { (it as? BannerEvent)?.let { event -> BannerEventLambda(bannerManager)(event) } }
        }
    }
}
