/*
 * Wires the ad services together and routes the ad SDK's events. AdManagerImpl.initIfNeeded reads
 * ads_settings from SdkConfig, hands the interstitial, rewarded and banner ids to their loaders,
 * sets enabled, schedules the first loads and starts the banner; the listener events come back
 * through runInContext or awaitInit into onEvent, which updates counters, flows and callbacks on
 * the fullscreen ad manager. Dependencies builds each service lazily, once per manager, and the
 * AppComponent extension properties below reach those same objects through ads. That lookup casts
 * the registered ad manager to AdManagerImpl, so it works only while this class is the one in
 * ServiceLocator2. SessionTimer chains interstitial shows by waiting for each close that onEvent
 * reports.
 */
package pellevan.saykit.ads

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.applovin.sdk.AppLovinSdk
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import pellevan.saykit.SayKitAdDisplayedData
import pellevan.saykit.SayKitAdRevenuePaidData
import pellevan.saykit.SayKitConfig
import pellevan.shared.common.CurrentDateTime
import pellevan.shared.common.TimeDiffer
import pellevan.shared.platform.CurrentDuration
import pellevan.shared.platform.SystemInfo
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** The ad calls SayKit makes without a cast. */
interface AdManager {
    suspend fun showBanner()

    suspend fun hideBanner()

    suspend fun trackInterstitialOffer(place: String?, extra: String?)

    suspend fun trackRewardedOffer(place: String?, extra: String?)

    suspend fun showMediationDebugger()
}

/**
 * The ads: init starts the ad units the config gives, and the ad SDK's events come back here from
 * the loaders' listeners. Ads stay disabled until init has started a unit. The banner shows while
 * it is wanted and loaded.
 */
internal class AdManagerImpl(app: AppComponent) : AdManager {
    @JvmField
    val enabled = MutableStateFlow(false)

    /**
     * Built with the manager, but every service inside is lazy, so creating the manager starts no
     * loader and touches no ad SDK.
     */
    val dependencies = Dependencies(app)

    /**
     * The by lazy members are made on first use and shared after that; the get() members read
     * ServiceLocator2 on each access, and timeDiffer is a new TimeDiffer each time.
     */
    class Dependencies(app: AppComponent) {
        val maxMediator by lazy { MaxMediator(app) }
        val maxSdk by lazy { MaxSdkProvider() }
        val interstitialLoader by lazy { AdInterstitialLoader(app) }
        val rewardedLoader by lazy { RewardedLoader(app) }
        val sessionTimer by lazy { SessionTimer(app) }
        val fullscreenAdManager by lazy { FullscreenAdManager(app) }
        val rewardedEvents by lazy { RewardedEventCollector(fullscreenAdManager) }
        val counter by lazy { AdEventCounter(app) }
        val interstitialLostTracker by lazy { InterstitialLostTracker(object : IntervalDependencies {}) }
        val liveUpdates by lazy { LiveUpdatesManagerImpl() }
        val noAdUnitLoader by lazy { NoAdUnitLoader() }
        val requestBuilder by lazy { RequestBuilder() }
        val amazonBids by lazy { AmazonBids() }
        val revenueTracker by lazy { AdRevenueTracker() }
        val analytics by lazy { ReportingTag(ServiceLocator2.eventTracker.value) }
        val bannerManager by lazy { BannerManager(app) }
        val bannerController by lazy { AdBannerManager(app) }
        // Not a separate object: the size calculator is the banner controller itself.
        val bannerSizeCalculator get() = bannerController
        val noFillTracker by lazy { AdBannerNoFillTracker() }
        val systemInfo by lazy { SystemInfo(ServiceLocator2.application) }
        val logger get() = ServiceLocator2.logger.value
        val scope get() = ServiceLocator2.coroutineScope.value
        val currentDuration get() = ServiceLocator2.startupDuration.value
        val timeDiffer get() = TimeDiffer(currentDuration)
        val configProvider get() = SdkConfig
        val bannerSettings get() = ServiceLocator2.localConfig.value
    }

    /**
     * Reads the controller's loaded on each access, which builds the controller if it is not made
     * yet.
     */
    val bannerLoaded get() = dependencies.bannerController.loaded

    /** The init step: starts the interstitial and rewarded units of the config, then their first loads. */
    suspend fun initIfNeeded() {
        // Read from SdkConfig at call time, so the ids come from whatever config is loaded when
        // init runs.
        val settings = SdkConfig.config.ads_settings
        // Only the id lists come from the config; the loaders' other arguments are null, or empty
        // strings and an empty list for the banner.
        dependencies.interstitialLoader.initIfNeeded(null, settings.interstitial_ids, null, null, null)
        dependencies.rewardedLoader.initIfNeeded(null, settings.rewarded_ids, null, null)
        dependencies.bannerController.initIfNeeded("", "", emptyList(), settings.banner_ids.orEmpty())
        // Example: interstitial ids [a], rewarded null and banner empty give true; all three null
        // or empty give false.
        enabled.value = listOf(settings.interstitial_ids, settings.rewarded_ids, settings.banner_ids).any { !it.isNullOrEmpty() }
        // The first loads are scheduled only after the loaders above have their ids.
        dependencies.fullscreenAdManager.scheduleInterstitialLoad(true, false)
        dependencies.fullscreenAdManager.scheduleRewardedLoad(true, false)
        // The banner shows by itself once it may, unless the game has hidden it.
        dependencies.scope.launch(block = ScopeInvokeLambda(dependencies.bannerManager))
    }

    override suspend fun showBanner() = dependencies.bannerManager.showBanner()

    /**
     * A BannerHideLambda is made for this manager and invoked at once; hiding goes through it
     * rather than straight to bannerManager.
     */
    override suspend fun hideBanner() = BannerHideLambda(this)()

    /** An event that a loader's listener sent. */
    suspend fun onEvent(event: Any) {
        val fam = dependencies.fullscreenAdManager
        // A when statement with no else branch: an event of any other type is dropped without
        // effect.
        when (event) {
            is RewardedAdEvent -> dependencies.rewardedEvents(event)
            is InterstitialLoaded -> dependencies.counter.incrementLoads(ImpressionData.Interstitial)
            is InterstitialLoadFailed -> fam.scheduleInterstitialLoad(false, false)
            is InterstitialDisplayed -> with(event.adInfo.ad) {
                // The impression is counted along with whether a rewarded show is in progress,
                // then logged, then published to interstitialDisplayedFlow.
                dependencies.counter.incrementImpressions(ImpressionData.Interstitial, fam.rewardedShowing)
                fam.logAdImpression(revenue, adUnitId, networkName, formatName())
                fam.interstitialDisplayedFlow.emit(SayKitAdDisplayedData(revenue, adUnitId, networkName, creativeId))
            }
            is InterstitialRevenuePaid -> with(event.ad) {
                // SayKitAdRevenuePaidData takes the unit id before the revenue, the reverse of
                // SayKitAdDisplayedData's order.
                fam.interstitialRevenuePaidFlow.emit(SayKitAdRevenuePaidData(adUnitId, revenue, networkPlacement))
            }
            is InterstitialClicked -> fam.interstitialClicks++
            is InterstitialClosed -> {
                // The fullscreen manager handles the close first; sessionTimer.onClosed then
                // releases the next ad of a chain that SessionTimer.showAds is waiting on.
                fam.onInterstitialClosed(event.adInfo)
                dependencies.sessionTimer.onClosed(event.adInfo)
            }
            is InterstitialDisplayFailed -> {
                // The show ends without the ad: its callback runs as for a close, without a reward.
                if (fam.rewardedShowing) {
                    // rewardedShowing tells which callback is waiting; each is cleared right after
                    // its call, so a later event cannot call it a second time.
                    fam.invokeRewardedClosedCallback(false, fam.rewardedClosedCallback)
                    fam.rewardedClosedCallback = null
                } else {
                    fam.invokeInterstitialClosedCallback(fam.interstitialClosedCallback)
                    fam.interstitialClosedCallback = null
                }
                // The timer is told as for a close, so a chain does not wait on an ad that never
                // showed, and a new interstitial load is scheduled.
                fam.currentShownAd = null
                dependencies.sessionTimer.onClosed(event.adInfo)
                fam.scheduleInterstitialLoad(true, false)
            }
        }
    }

    /**
     * Each offer method sends one event through ReportingTag, interstitial_offer or
     * rewarded_offer, with place as extra and the caller's extra as extra2.
     */
    override suspend fun trackInterstitialOffer(place: String?, extra: String?) =
        dependencies.analytics.track("interstitial_offer", info = place, info2 = extra)

    override suspend fun trackRewardedOffer(place: String?, extra: String?) =
        dependencies.analytics.track("rewarded_offer", info = place, info2 = extra)

    /**
     * Goes through MaxSdkProvider's single AppLovinSdk instance; awaitSdk does not suspend.
     */
    override suspend fun showMediationDebugger() = dependencies.maxSdk.awaitSdk().showMediationDebugger()
}

/**
 * Looked up on each access, and it throws ClassCastException unless the registered ad manager is
 * an AdManagerImpl; every AppComponent property routed through ads depends on this.
 */
internal val ads get() = (ServiceLocator2.adManager.value as AdManagerImpl).dependencies

/** The mediation: requests loads and shows of the loaders, and says whether an ad is ready. */
internal class MaxMediator(private val app: AppComponent) {
    /**
     * Returns the mediator itself.
     */
    val base get() = this

    /**
     * The rewarded loader, typed as Any, so callers have to cast it.
     */
    fun getRewarded(): Any = app.rewardedLoader

    fun requestInterstitialAd() {
        // Both request methods launch the load in the shared scope and return before it runs.
        app.scope.launch { app.interstitialLoader.load() }
    }

    fun requestRewardedAd() {
        app.scope.launch { app.rewardedLoader.loadAds() }
    }

    /** Whether an interstitial can be shown now; isRewardReplace asks for one that stands in for a rewarded ad. */
    fun isInterstitialReady(isRewardReplace: Boolean) =
        app.interstitialLoader.selectAdToShow(isRewardReplace, app.sessionTimer.selectedIndex) != null

    /**
     * Ready means the loader can pick an ad right now; how it picks is up to the loader.
     */
    fun isRewardedReady() = app.rewardedLoader.selectBestAd() != null

    fun launchAdFlow(offer: CatalogueOffer, reason: OfferReason, placement: String, clearFullscreen: Boolean) {
        // Returns as soon as the show is launched, not when it ends.
        app.scope.launch(block = ShowRewardedLambda(this, offer, reason, placement, clearFullscreen))
    }

    fun trackEvent(name: String, message: String?) = ServiceLocator2.eventTracker.value.trackEvent(name, message = message)

    // The live updates that these would feed aren't part of the SDK: no replacement, no skip override, nothing to track.
    val liveReplaceEnabled get() = false

    /**
     * A new SkipConfig with its defaults on each call.
     */
    fun getEffectiveSkipConfig() = SkipConfig()

    /**
     * These three do nothing: no show, tracked ad or failure is recorded.
     */
    fun markShown(type: ImpressionData) {}

    fun trackAd(type: ImpressionData, offer: CatalogueOffer, reloaded: Boolean?, count: Int, sessionCount: Int) {}

    fun trackAdFailed(type: ImpressionData) {}

    /**
     * Starts as Banner; isLeaderFormat is true only after something sets it to Leader.
     */
    val bannerFormat = MutableStateFlow(BannerFormat.Banner)

    fun isLeaderFormat() = bannerFormat.value == BannerFormat.Leader

    /**
     * Read from SdkConfig at each call, never stored.
     */
    fun getAdsSettings() = SdkConfig.config.ads_settings
}

/**
 * Shows the interstitials of one show in turn: each of a chain waits for the one before it to
 * close. selectedIndex counts the shows of two at once.
 */
internal class SessionTimer(private val app: AppComponent) {
    /**
     * Counts the shows made with OfferReason.Double since this timer was made; the private setter
     * leaves showAds as the only writer.
     */
    var selectedIndex = 0
        private set

    /**
     * No replay: a close emitted while no one waits is lost, and the buffer of eight lets tryEmit
     * succeed without suspending while waiters are slow.
     */
    private val closes = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /**
     * Reads the count without changing it.
     */
    fun nextIndex() = selectedIndex

    fun showAds(
        ads: List<CatalogueOffer>,
        mode: OfferReason,
        place: String,
        clearFullscreen: Boolean,
        pending: List<CatalogueOffer>?,
        reason: ShowReason? = null,
    ) {
        // Counted before the launch, so a caller reading selectedIndex right after showAds already
        // sees the new value; for example, two Double shows make it 2.
        if (mode == OfferReason.Double) selectedIndex++
        app.scope.launch {
            // All ads of one call are shown in order inside one coroutine, so each waits on the
            // close of the one before it.
            for ((index, ad) in ads.withIndex()) {
                // Example: three ads get (1, 3), (2, 3) and (3, 3); a single ad gets null.
                ad.chainInfo = (index + 1 to ads.size).takeIf { ads.size > 1 }
                // Started undispatched, so it subscribes to closes before showAd runs; with no
                // replay, a close arriving before that subscription would be missed. It matches
                // the close by ad unit id.
                val closed = async(start = CoroutineStart.UNDISPATCHED) { closes.first { it == ad.ad.adUnitId } }
                app.interstitialLoader.showAd(ad, mode, place, clearFullscreen)
                // Only the ads before the last wait for their close; the last one's waiter is
                // cancelled because nothing follows. A close that never comes leaves the rest of
                // the chain unshown.
                if (index < ads.lastIndex) closed.await() else closed.cancel()
            }
        }
    }

    fun onClosed(ad: CatalogueOffer) {
        // tryEmit does not suspend; with no waiter subscribed, the id is dropped.
        closes.tryEmit(ad.ad.adUnitId)
    }
}

/** The ad SDK, made once, and the attached activity its ads show on. */
internal class MaxSdkProvider {
    /**
     * Made on first use from the application context, then reused.
     */
    private val sdk by lazy { AppLovinSdk.getInstance(ServiceLocator2.application) }

    /**
     * Both calls give the same instance without waiting.
     */
    fun awaitSdk(): AppLovinSdk = sdk

    fun setupMediation(): AppLovinSdk = sdk

    /**
     * Suspends until the event logger holds an activity that is still alive; a cleared weak
     * reference is skipped and the wait goes on. Casts the registered event logger to
     * ActivityEventLoggerImpl.
     */
    suspend fun awaitActivity(): Activity =
        (ServiceLocator2.eventLogger.value as ActivityEventLoggerImpl).activityFlow.mapNotNull { it?.get() }.first()

    suspend fun getActivity(): Activity = awaitActivity()
}

/**
 * Other names under which the loaders ask for MaxSdkProvider.
 */
internal typealias AppDispatcher = MaxSdkProvider
internal typealias AdRequestClient = MaxSdkProvider

/** The custom data a shown ad carries: its placement and the floor it was loaded with. */
internal class RequestBuilder {
    /**
     * A null floor or floor index is left out. Example: build("level_end", 1.5f, 2) gives
     * {"placement":"level_end","floor":1.5,"floor_index":2}; with both null, only placement
     * remains.
     */
    fun build(placement: String, floor: Float?, floorIndex: Int?): String = JsonObject().apply {
        addProperty("placement", placement)
        floor?.let { addProperty("floor", it) }
        floorIndex?.let { addProperty("floor_index", it) }
    }.toString()

    fun buildCustomData(placement: String, floor: Float?, floorIndex: Int?) = build(placement, floor, floorIndex)
}

/** Amazon's bids: Amazon's APS is not served here, and init passes no Amazon ad id. */
internal class AmazonBids {
    /**
     * Always throws; fetchAd does the same through load.
     */
    fun load(adId: String): AdErrorProvider = throw UnsupportedOperationException("Amazon bids are not supported")

    fun fetchAd(adId: String): AdErrorProvider = load(adId)
}

internal typealias Scheduler = AmazonBids

/**
 * The post-bidding, pre-bidding and lite loaders. Init passes them no ad unit (the config has
 * none for them), so they hold no ad.
 */
internal class NoAdUnitLoader {
    /**
     * All four read null on every access, so callers see no loaded ad and no mode.
     */
    val adInfo: CatalogueOffer? get() = null
    val loadedAd: CatalogueOffer? get() = null
    val mode: PostBiddingMode? get() = null
    val loadMode: PostBiddingMode? get() = null

    fun clearOutdatedAdIfAny() {}

    fun initIfNeeded(adUnitId: String?) {
        // A null id is accepted and does nothing; any non-null id throws
        // UnsupportedOperationException.
        if (adUnitId != null) throw UnsupportedOperationException("No loader for ad unit $adUnitId")
    }

    /**
     * The suspend calls return at once: null for the two awaits, and nothing for load and show.
     */
    suspend fun awaitAdInfo(): CatalogueOffer? = null

    suspend fun awaitLoad(): CatalogueOffer? = null

    suspend fun loadAd() {}

    fun setupListener(owner: RewardedLoader, events: ProducerScope<Any>) {}

    suspend fun show(placement: String, reason: OfferReason?, isDebug: Boolean) {}
}

internal typealias RewardedBidLoader = NoAdUnitLoader
internal typealias RewardedLiteLoader = NoAdUnitLoader

/** The live floor updates: no live-updates server is part of the SDK, so it gives no floors, names or delays. */
internal class LiveUpdatesManagerImpl {
    @JvmField
    val lock = Any()

    /**
     * Each value reads null or false, so callers asking for floors, delays, names or bid ids get
     * none, and isReady and isEnabled stay false.
     */
    val floors: List<Float>? get() = null
    val preBiddingDelaySeconds: Int? get() = null
    val safeReloadDelay: Int? get() = null
    val isReady get() = false

    fun floorNames(): List<String>? = null

    fun multiShowConfig(): MultiShowConfig? = null

    fun getBidIds(): List<String>? = null

    /**
     * Returns null at once, without waiting for any update.
     */
    suspend fun awaitUpdate(): LiveUpdatesManagerImpl? = null

    val floorCoef: Float? get() = null
    val isEnabled get() = false
    val deps get() = ads
    val bannerId: String? get() = null
    val appSession: String? get() = null

    /**
     * Drops the impression.
     */
    suspend fun sendBannerImpression(impression: BannerImpression) {}
}

/** When the banner last failed to fill, until an impression. */
internal class AdBannerNoFillTracker {
    val deps get() = ads

    /**
     * Starts as null; this class itself never writes it.
     */
    var noFillTime: Duration? = null
}

/**
 * A fixed 60 seconds.
 */
internal val hideBannerTrackInterval = 60.seconds

/** The services InterstitialLostTracker reads. */
interface IntervalDependencies {
    /**
     * Each default getter reads ServiceLocator2 on every access, so an implementer that overrides
     * nothing, as Dependencies.interstitialLostTracker does, sees the current services; analytics
     * and timeDiffer are new objects each time.
     */
    val adsState: AppLifecycle get() = ServiceLocator2.appLifecycle.value
    val adsManager: AdManager get() = ServiceLocator2.adManager.value
    val logger: Logger get() = ServiceLocator2.logger.value
    val analytics: ReportingTag get() = ReportingTag(ServiceLocator2.eventTracker.value)
    val remoteConfig: SdkConfig get() = SdkConfig
    val currentDuration: CurrentDuration get() = ServiceLocator2.startupDuration.value
    val timeDiffer: TimeDiffer get() = TimeDiffer(currentDuration)
}

/**
 * A public second name for InterstitialLostTracker.
 */
typealias AdInterstitialLostTracker = InterstitialLostTracker

/** RewardedLoader's services. */
internal interface AdServices {
    val logger: Logger
    val dispatcher: AppDispatcher
    val scope: CoroutineScope
    val network: RequestBuilder
    val requestClient: AdRequestClient
    val settings: ConfigRepository
    val mediation: MaxMediator
    val primaryStore: LiveUpdatesManagerImpl
    val store: RewardedLiteLoader
    val bidStore: RewardedBidLoader
    val scheduler: Scheduler
    val timeDiffer: TimeDiffer
    val currentDuration: CurrentDuration
}

/** Runs block, which sets the ad SDK's listeners, with a channel whose events go to the ad manager. */
internal fun AppComponent.runInContext(block: ProducerScope<Any>.() -> Unit) {
    // block runs in the channelFlow's producer, so the listeners it sets can send; awaitClose
    // keeps the flow open until the scope is cancelled. onEach handles events one at a time in the
    // order sent, and launchIn returns at once.
    channelFlow { block(); awaitClose() }.onEach { (ServiceLocator2.adManager.value as AdManagerImpl).onEvent(it) }.launchIn(scope)
}

internal fun <T> AdServices.awaitInit(block: ProducerScope<T>.() -> Unit) {
    // The same as runInContext for a typed channel; each event goes to onEvent as Any, and the ad
    // manager is looked up again for every event.
    channelFlow { block(); awaitClose() }.onEach { (ServiceLocator2.adManager.value as AdManagerImpl).onEvent(it as Any) }.launchIn(scope)
}

// The ads' services, as AppComponent gives them to the classes that take one.
typealias FullscreenAdDeps = AppComponent
/**
 * These aliases all name AppComponent, so a class taking any of them takes an AppComponent.
 */
typealias SayKitDependencies = AppComponent
typealias AdInterstitialLoaderDependencies = AppComponent
typealias AdDependencies = AppComponent
typealias SessionSource = AppComponent
/**
 * Both names mean SdkConfig, which the code here uses as a single object.
 */
typealias ConfigRepository = SdkConfig
typealias RemoteConfigHolder = SdkConfig

/**
 * The properties below read ServiceLocator2 or ads on every access and store nothing on the
 * component.
 */
internal val AppComponent.configSource get() = ServiceLocator2.localConfig.value
internal val AppComponent.remoteConfig get() = SdkConfig
internal val AppComponent.remoteConfigProvider get() = SdkConfig
internal val AppComponent.settings get() = SdkConfig
internal val AppComponent.scope get() = ServiceLocator2.coroutineScope.value
internal val AppComponent.logger: Logger get() = ServiceLocator2.logger.value
/**
 * Calls getSharedPreferences on each access.
 */
internal val AppComponent.preferences: SharedPreferences get() = getSharedPreferences()
internal val AppComponent.session get() = ServiceLocator2.sessionHolder.value as SessionHolderImpl
internal val SessionHolderImpl.sessionId get() = sessionId()
internal val AppComponent.displayState get() = ServiceLocator2.storage.value as StorageImpl
internal val AppComponent.currentDuration get() = ServiceLocator2.startupDuration.value
/**
 * A new CurrentDateTime on each access.
 */
internal val AppComponent.currentDateTime get() = CurrentDateTime()
internal val AppComponent.timeDiffer get() = TimeDiffer(currentDuration)
/**
 * From here on, several names lead to one lazily made object: maxMediator, adsConfig and mediation
 * all give the same MaxMediator.
 */
internal val AppComponent.analytics get() = ads.analytics
internal val AppComponent.maxMediator get() = ads.maxMediator
internal val AppComponent.adsConfig get() = ads.maxMediator
internal val AppComponent.mediation get() = ads.maxMediator
internal val AppComponent.interstitialLoader get() = ads.interstitialLoader
internal val AppComponent.rewardedLoader get() = ads.rewardedLoader
internal val AppComponent.sessionTimer get() = ads.sessionTimer
internal val AppComponent.adEventCounter get() = ads.counter
internal val AppComponent.interstitialTracker get() = ads.interstitialLostTracker
internal val AppComponent.revenueSink get() = ads.revenueTracker
/**
 * Four names for the same MaxSdkProvider.
 */
internal val AppComponent.appLovinSdkProvider get() = ads.maxSdk
internal val AppComponent.activityProvider get() = ads.maxSdk
internal val AppComponent.dispatcher get() = ads.maxSdk
internal val AppComponent.requestClient get() = ads.maxSdk
internal val AppComponent.customDataProvider get() = ads.requestBuilder
internal val AppComponent.network get() = ads.requestBuilder
internal val AppComponent.amazonAdLoader get() = ads.amazonBids
internal val AppComponent.scheduler get() = ads.amazonBids
/**
 * Five names for the one NoAdUnitLoader, which holds no ad.
 */
internal val AppComponent.postBiddingLoader get() = ads.noAdUnitLoader
internal val AppComponent.preBiddingLoader get() = ads.noAdUnitLoader
internal val AppComponent.liteLoader get() = ads.noAdUnitLoader
internal val AppComponent.store get() = ads.noAdUnitLoader
internal val AppComponent.bidStore get() = ads.noAdUnitLoader
/**
 * Both give the same LiveUpdatesManagerImpl, which has no floors or delays.
 */
internal val AppComponent.adsSettings get() = ads.liveUpdates
internal val AppComponent.primaryStore get() = ads.liveUpdates

/** The time playing, which the smart interstitials' delay counts. */
internal val AppComponent.playingTimer get() = ServiceLocator2.playingTimer.value as PlayingTimerImpl
/**
 * elapsed is another name for playingTime.
 */
internal val PlayingTimerImpl.elapsed get() = playingTime
internal val AppComponent.memoryInfo get() = ServiceLocator2.memoryInfo.value as MemoryInfoImpl
internal val MemoryInfoImpl.freeRamMb get() = freeMemory()
internal val AppComponent.crashReporter get() = ServiceLocator2.crashReporter.value as CrashReporterImpl
/**
 * Passes the throwable to the reporter's crashlytics object.
 */
internal fun CrashReporterImpl.recordException(throwable: Throwable) = crashlytics.recordException(throwable)
internal val AppComponent.firebaseAnalytics: FirebaseAnalytics get() = (ServiceLocator2.firebaseProvider.value as FirebaseProviderImpl).analytics

/** Logs the seconds an ad was on screen. */
internal val AppComponent.playSessionTimer get() = ServiceLocator2.logger.value
/**
 * Writes one log line with the seconds; nothing is stored.
 */
internal fun DebugLogger.record(seconds: Int) = log("[PlaySessionTimer][record] seconds=$seconds")

/** The shortest time between two shows of an ad, and between two of an event thrown off at most once per interval. */
internal val AppComponent.minShowInterval get() = TimeConstants.shortDelay
/**
 * Fixed values: one second here, and sixty seconds for throttled events.
 */
internal val AppComponent.interstitialRewardMinInterval get() = 1.seconds
internal val AppComponent.throttledEventInterval get() = 60.seconds

// The banner's services.
typealias ServiceLocator = AppComponent
internal typealias BannerSizeCalculator = AdBannerManager
internal val AppComponent.bannerController get() = ads.bannerController
internal val AppComponent.noFillTracker get() = ads.noFillTracker
internal val AppComponent.liveUpdatesManager get() = ads.liveUpdates
internal val AppComponent.floorSource get() = ads.liveUpdates
internal val AppComponent.adSdk get() = ads.maxMediator
internal val AppComponent.systemInfo get() = ads.systemInfo
internal val AppComponent.context: Context get() = ServiceLocator2.application
internal val AppComponent.main get() = (ServiceLocator2.coroutineContexts.value as CoroutineContextsImpl).main.value
/**
 * Launches in the shared scope and returns the Job at once.
 */
internal fun AppComponent.runInScope(block: suspend CoroutineScope.() -> Unit) = scope.launch(block = block)
internal val AppComponent.minRefreshTimeout get() = 10.seconds
internal val AppComponent.jsonSerializer get() = ServiceLocator2.jsonSerializer.value as JsonSerializer
/**
 * Turns the list into a JSON array string through toJson.
 */
internal fun JsonSerializer.serialize(values: List<Double>): String = toJson(values)

/** Takes the errors the banner catches: Crashlytics records them. */
internal val AppComponent.errorReporter get() = ErrorReporter { crashReporter.recordException(it) }
/**
 * Gives the premium manager cast to PremiumManagerImpl; isPremium then reads its premiums.
 */
internal val AppComponent.deviceInfo get() = ServiceLocator2.premiumManager.value as PremiumManagerImpl
internal val PremiumManagerImpl.isPremium get() = premiums
internal val AppComponent.sessionClock get() = ServiceLocator2.appLifecycle.value as AppLifecycleImpl
/**
 * isActive is isForeground under another name.
 */
internal val AppLifecycleImpl.isActive get() = isForeground

/** The time since the SDK's start. */
internal val AppComponent.loadTimer get() = ServiceLocator2.loadTimer.value as LoadTimerImpl
/**
 * The same local config that configSource and Dependencies.bannerSettings give.
 */
internal val AppComponent.featureFlags get() = ServiceLocator2.localConfig.value
/**
 * The receiver is not read: the value comes from SdkConfig's ads_settings, and a missing flag
 * counts as false.
 */
internal val SayKitConfig.disableAutoBannerTimeouts get() = SdkConfig.config.ads_settings.disable_auto_banner_timeouts.orFalse
