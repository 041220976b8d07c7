/*
 * Drives banner visibility and reports banner impressions. showBanner records that a banner is
 * wanted, then sets bannerController.isVisible to true only when config, premium status, session
 * activity and the load-delay check all allow it. waitForLoadAndShow waits out the delay and
 * session conditions, then retries the show. onBannerShown turns a displayed banner into analytics
 * events, resets no-fill timing, forwards a live-updates impression and emits to the three shared
 * flows. Collaborators come from the delegated ServiceLocator.
 */
package pellevan.saykit.ads

import com.google.gson.JsonObject
import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import pellevan.saykit.SayKitAdDisplayedData
import pellevan.saykit.SayKitAdRevenuePaidData
import pellevan.saykit.SayKitAdShownData

internal class BannerManager(private val delegate: AppComponent) : ServiceLocator by delegate, SessionMarker {
  val dependencies get() = ads
  /**
   * A MutableSharedFlow with default settings has no replay or buffer. Each emit in onBannerShown
   * therefore suspends until every current subscriber takes the value, and the value is dropped
   * when nobody is subscribed. The same holds for the next two flows.
   */
  val displayedFlow = MutableSharedFlow<SayKitAdDisplayedData>()
  val revenuePaidFlow = MutableSharedFlow<SayKitAdRevenuePaidData>()
  val shownFlow = MutableSharedFlow<SayKitAdShownData>()

  private var pendingShow = false
  /** Whether the banner is wanted: hideBanner clears it, showBanner sets it. */
  var shouldShow by ::pendingShow
  var lastHideTrackedAt = Duration.ZERO
  private var loadElapsed = Duration.ZERO
  private var showElapsed = Duration.ZERO

  /**
   * Returns the serialized list, or null after reporting the error and tracking an sk_exception
   * event with the list and the message.
   */
  fun serializeDoubles(values: List<Double>): String? {
    return try {
      jsonSerializer.serialize(values)
    } catch (t: Throwable) {
      errorReporter.report(t)
      analytics.trackEvent("sk_exception", extra = "[AdManagerBanner][serializeListOfDoubles] list=$values", extra2 = t.message)
      null
    }
  }

  fun showBanner() {
    // Set before any check, so a blocked call is still remembered and waitForLoadAndShow can
    // replay it. Each early return below leaves visibility untouched.
    pendingShow = true

    if (ConfigRepository.config.ads_settings.banner_disabled.orFalse()) return
    if (deviceInfo.isPremium.value) return
    if (!sessionClock.isActive.value) return
    // Unless the feature flag disables auto timeouts, the banner stays hidden until loadTimer has
    // run at least TimeConstants.longDelay.
    if (!featureFlags.getConfig().disableAutoBannerTimeouts) {
      if (loadTimer.elapsed() < TimeConstants.longDelay) return
    }
    bannerController.dependencies.logger.debug("[AdBannerManager][show]")
    bannerController.isVisible.value = true
  }

  suspend fun onBannerShown(request: BannerShowRequest) {
    val offer = request.offer

    val params = buildRequestString(offer = offer, format = request.format, floor = request.floor, floorIndex = request.floorIndex, floorCoef = request.floorCoef, adBlock = request.adBlock)

    // For premium users the impression is tracked under a separate event and the banner is hidden
    // rather than kept.
    if (deviceInfo.isPremium.value) {
      analytics.trackEvent("banner_premium_imp", extra = params, extra2 = request.format.value)
      bannerController.dependencies.logger.debug("[AdBannerManager][hide]")
      bannerController.isVisible.value = false
    } else {
      // inWholeSeconds truncates, so a fill time of 2.9 s is reported as 2.
      val timeToFill = request.timeToFill.inWholeSeconds
      val tracker = noFillTracker
      val noFillTime = tracker.noFillTime
      // Time since the last no-fill, unless no-fill events are disabled remotely
      val sinceNoFill = if (!ConfigRepository.config.runtime.disable_no_fill_events.orFalse() && noFillTime != null) {
        tracker.deps.timeDiffer.getDiff(noFillTime)
      } else {
        Duration.ZERO
      }
      val timeToShow = sinceNoFill.inWholeSeconds
      analytics.trackEvent("banner_imp", param1 = timeToFill, param2 = timeToShow, extra = params, extra2 = request.format.value)
    }

    // Runs on both the premium and non-premium paths, so the next no-fill interval always starts
    // fresh.
    val tracker = noFillTracker
    tracker.deps.logger.debug("[AdBannerNoFillTracker][resetTime]")
    tracker.noFillTime = null

    val liveUpdates = liveUpdatesManager
    if (liveUpdates.isEnabled) {
      liveUpdates.deps.logger.debug("[LiveUpdates][Manager][bannerAdImpression]")
      val impression = BannerImpression(request.networks, liveUpdates.bannerId, liveUpdates.appSession)
      // Launched on the live-updates scope, so sending does not hold up this suspend function or
      // the flow emits below.
      liveUpdates.deps.scope.launch { liveUpdates.sendBannerImpression(impression) }
    }

    // Emitted after analytics and the no-fill reset, with the displayed event first and the shown
    // event second.
    displayedFlow.emit(SayKitAdDisplayedData(offer.revenue, offer.adUnitId, offer.networkName, offer.creativeId))
    shownFlow.emit(SayKitAdShownData(currentDateTime.value, offer.networkName, offer.creativeId))
  }

  companion object {
    fun toBidParamsJson(
      adUnitId: String?,
      type: AdFormatType,
      floor: Float?,
      floorIndex: Int?,
      floorCoef: Float?,
    ): String {
      // Only non-null values are written, so passing null for every argument yields "{}".
      val json = JsonObject()
      adUnitId?.let { json.addProperty("ad_unit_id", it) }
      type.value?.let { json.addProperty("type", it) }
      floor?.let { json.addProperty("floor", it) }
      floorIndex?.let { json.addProperty("floor_index", it) }
      floorCoef?.let { json.addProperty("banner_floor_coef", it) }
      return json.toString()
    }

    /**
     * The bidding formats BannerBidding and NativeBidding map to AdUnitType.Floor; every other
     * format maps to Default.
     */
    fun buildRequestString(offer: AdOffer, format: AdFormatType, floor: Float?, floorIndex: Int?, floorCoef: Float?, adBlock: Boolean): String =
      BidRequestFactory.build(offer = offer, floor = floor, floorIndex = floorIndex, floorCoef = floorCoef, adBlock = adBlock, adsType = if (format == AdFormatType.BannerBidding || format == AdFormatType.NativeBidding) AdUnitType.Floor else AdUnitType.Default).toString()

    /**
     * Sleeps only for the time still missing up to TimeConstants.longDelay, then suspends until
     * the session becomes active. With timeouts disabled it skips both waits. showBanner then
     * reruns all of its own checks, so the show is never forced.
     */
    suspend fun waitForLoadAndShow(manager: BannerManager) {
      if (!manager.featureFlags.getConfig().disableAutoBannerTimeouts) {
        val elapsed = manager.loadTimer.elapsed()
        if (elapsed < TimeConstants.longDelay) {
          delay(TimeConstants.longDelay - elapsed)
        }
        manager.sessionClock.isActive.first { it }
      }

      if (manager.pendingShow) {
        manager.showBanner()
      }
    }
  }
}
