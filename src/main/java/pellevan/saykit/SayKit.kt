/*
 * Exposes the SDK's public entry points as static methods on one object, each resolving its
 * collaborator from ServiceLocator2 at call time and often casting it to a concrete implementation
 * to reach internal members. Startup hinges on attachActivity: its first call, under the
 * ServiceLocator2 lock, records the application, starts the app lifecycle and launches onStarted,
 * while initIfNeeded hands the config to the initializer. Several getters return -1 or false until
 * the initializer state is Done. Calls that change ad, premium or banner state suspend on the main
 * context with NonCancellable; fire-and-forget calls launch on the shared coroutine scope and
 * return before their work runs. Tracking methods normalize input with orEmpty, trimOrNullIfBlank
 * or Gson JSON for maps, then route it to the event sink, amounts source, event tracker or
 * EventLogger, and nested objects group callback setters, debug hooks, runtime identifiers and
 * version lookups.
 */
package pellevan.saykit

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.lifecycle.LifecycleOwner
import com.facebook.FacebookSdk
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import pellevan.saykit.ads.ActivityEventLoggerImpl
import pellevan.saykit.ads.AdInterstitialLostTracker
import pellevan.saykit.ads.AdManagerImpl
import pellevan.saykit.ads.AdvertisingIdImpl
import pellevan.saykit.ads.AmountsSourceImpl
import pellevan.saykit.ads.AppLifecycleImpl
import pellevan.saykit.ads.AppVersionWithSegmentImpl
import pellevan.saykit.ads.AttributionRepository
import pellevan.saykit.ads.ClickTracker
import pellevan.saykit.ads.ConsentState
import pellevan.saykit.ads.CoroutineContextsImpl
import pellevan.saykit.ads.CrashReporterImpl
import pellevan.saykit.ads.DeepLinkHandlerImpl
import pellevan.saykit.ads.DeviceIdHolderImpl
import pellevan.saykit.ads.DeviceIdImpl
import pellevan.saykit.ads.DeviceInfoImpl
import pellevan.saykit.ads.DirectoryImpl
import pellevan.saykit.ads.EventLogger
import pellevan.saykit.ads.FacebookTracker
import pellevan.saykit.ads.FirebaseProviderImpl
import pellevan.saykit.ads.GameContextStoreImpl
import pellevan.saykit.ads.GameEventSinkImpl
import pellevan.saykit.ads.InterstitialState
import pellevan.saykit.ads.JsonUtils
import pellevan.saykit.ads.LanguageManagerImpl
import pellevan.saykit.ads.LoadTimerImpl
import pellevan.saykit.ads.LocalizationImpl
import pellevan.saykit.ads.MemoryInfoImpl
import pellevan.saykit.ads.NotificationBridge
import pellevan.saykit.ads.PlaceStatusOff
import pellevan.saykit.ads.PlayingTimerImpl
import pellevan.saykit.ads.PopupTypeCustom
import pellevan.saykit.ads.PowerTrackerImpl
import pellevan.saykit.ads.PremiumManagerImpl
import pellevan.saykit.ads.PrivacyPolicyImpl
import pellevan.saykit.ads.ProgressEvents
import pellevan.saykit.ads.RateAppImpl
import pellevan.saykit.ads.RequestSource
import pellevan.saykit.ads.SdkConfig
import pellevan.saykit.ads.SdkInfoImpl
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.ads.SessionHolderImpl
import pellevan.saykit.ads.SharedPrefs
import pellevan.saykit.ads.StorageImpl
import pellevan.saykit.ads.SupportPageImpl
import pellevan.saykit.ads.isTrue
import pellevan.shared.util.initSharedModule
import pellevan.shared.util.orEmpty
import pellevan.shared.util.trimOrNullIfBlank
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlin.time.Duration

object SayKit {
    init {
        // Forces the service locator to initialize together with SayKit.
        ServiceLocator2
    }

    /**
     * Each of these is a getter, not a stored value, so every use reads the matching
     * ServiceLocator2 property again at call time and nothing is captured when SayKit itself is
     * initialized.
     */
    private val adManager get() = ServiceLocator2.adManager.value
    private val advertisingId get() = ServiceLocator2.advertisingId.value
    private val appInfo get() = ServiceLocator2.appInfo.value
    private val appVersionWithSegment get() = ServiceLocator2.appVersionWithSegment.value
    private val consentManager get() = ServiceLocator2.consentManager.value
    private val coroutineContexts get() = ServiceLocator2.coroutineContexts.value
    private val deepLinkHandler get() = ServiceLocator2.deepLinkHandler.value
    private val deviceId get() = ServiceLocator2.deviceId.value
    private val deviceInfo get() = ServiceLocator2.deviceInfo.value
    private val experimentDeviceId get() = ServiceLocator2.experimentDeviceId.value
    private val firebaseUID get() = ServiceLocator2.firebaseUID.value
    private val googlePlaySubscriptions get() = ServiceLocator2.googlePlaySubscriptions.value
    private val initializer get() = ServiceLocator2.initializer.value
    private val languageManager get() = ServiceLocator2.languageManager.value
    private val liveRequestsManager get() = ServiceLocator2.liveRequestsManager.value
    private val localConfig get() = ServiceLocator2.localConfig.value
    private val memoryTracker get() = ServiceLocator2.memoryTracker.value
    private val playerId get() = ServiceLocator2.playerId.value
    private val powerTracker get() = ServiceLocator2.powerTracker.value
    private val premiumManager get() = ServiceLocator2.premiumManager.value
    private val purchaseChecker get() = ServiceLocator2.purchaseChecker.value
    private val sayCatalogueManager get() = ServiceLocator2.sayCatalogueManager.value
    private val sdkInfo get() = ServiceLocator2.sdkInfo.value
    private val storage get() = ServiceLocator2.storage.value
    private val coroutineScopeLogic get() = ServiceLocator2.coroutineScope.value
    private val eventSink get() = ServiceLocator2.eventSink.value

    /**
     * Requires one object that is at once an Activity, an ActivityResultRegistryOwner and a
     * LifecycleOwner. The startup block runs at most once per process because isStartPending is
     * checked and cleared inside the ServiceLocator2 lock, so repeated or concurrent calls skip
     * it. The event logger attach after the lock runs on every call, so each new activity passed
     * in is attached.
     */
    @JvmStatic
    fun <T> attachActivity(activity: T?) where T : Activity, T : ActivityResultRegistryOwner, T : LifecycleOwner {
        // A null activity throws IllegalArgumentException before any shared state is touched.
        requireNotNull(activity) {
            "activity is null"
        }

        val application: Application = activity.application

        synchronized(ServiceLocator2) {
            if (ServiceLocator2.isStartPending) {
                // The flag is cleared and the application is assigned before any service below is
                // obtained, so the application is already set if their creation reads it.
                ServiceLocator2.isStartPending = false
                ServiceLocator2.application = application
                // These two values are read and discarded; only the act of obtaining them matters,
                // and it happens before the app lifecycle is started.
                ServiceLocator2.loadTimer.value
                ServiceLocator2.crashReporter.value
                (ServiceLocator2.appLifecycle.value as AppLifecycleImpl).start()

                // onStarted runs on the shared scope, so attachActivity returns before it
                // finishes.
                ServiceLocator2.coroutineScope.value.launch {
                    ServiceLocator2.onStarted()
                }
            }
        }

        (ServiceLocator2.eventLogger.value as ActivityEventLoggerImpl).attach(activity)
    }

    /**
     * Switches to the main context from CoroutineContextsImpl combined with NonCancellable. Once
     * started, the premium change runs to completion on that context even if the calling coroutine
     * is cancelled, and the caller still suspends until it ends.
     */
    @JvmStatic
    suspend fun disablePremium() {
        withContext((coroutineContexts as CoroutineContextsImpl).main.value + NonCancellable) {
            premiumManager.disablePremium()
        }
    }

    /**
     * Same main-context, NonCancellable pattern as disablePremium.
     */
    @JvmStatic
    suspend fun enablePremium() {
        withContext((coroutineContexts as CoroutineContextsImpl).main.value + NonCancellable) {
            premiumManager.enablePremium()
        }
    }

    /**
     * Status is Ready only when the repository already holds attribution; otherwise it is
     * InProgress, and campaign and creative fall back to empty strings. Every call also tracks an
     * sk_attribution_data event carrying the returned values as JSON, so polling this method
     * produces one event per poll.
     */
    @JvmStatic
    fun getAttributionData(): SayKitAttributionData {
        val attribution = AttributionRepository.attribution()

        val data = SayKitAttributionData(
            when (attribution != null) {
                true -> SayKitAttributionStatus.Ready
                false -> SayKitAttributionStatus.InProgress
            },
            attribution?.campaign().orEmpty,
            attribution?.creative().orEmpty,
        )

        val tracker = AttributionRepository.eventTracker()
        val json = JsonObject()
        json.addProperty("status", data.status.text)
        json.addProperty("campaign", data.campaign)
        json.addProperty("creative", data.creative)
        tracker.track("sk_attribution_data", extra = json.toString())

        return data
    }

    /**
     * Returns -1 when ads are disabled. Otherwise it adds the configured background padding to the
     * current banner format height, each clamped at 0, and converts dp to pixels with integer
     * math. Example: padding 8, height 50 and dpi 420 give 58 * 420 / 160 = 24360 / 160 = 152,
     * with the fraction truncated. Multiplying before dividing keeps precision that a separate dpi
     * / 160 step would lose.
     */
    @JvmStatic
    fun getBackgroundBannerSize(): Int {
        val manager = adManager as AdManagerImpl

        return when (manager.enabled.value) {
            false -> -1
            true -> {
                val calculator = manager.dependencies.bannerManager.dependencies.bannerSizeCalculator
                val bannerBgPadding = SdkConfig.config.ads_settings.banner_bg_padding
                val bannerHeight = max(
                    calculator.dependencies.maxMediator.bannerFormat.value.size.height,
                    0,
                )
                // Padding is clamped on its own, so a negative config value adds nothing but
                // cannot shrink the banner height.
                val heightDp = max(0, bannerBgPadding) + bannerHeight

                // dp to pixels for the current screen density
                calculator.dependencies.systemInfo.calculateScreen().dpi * heightDp / 160
            }
        }
    }

    /**
     * The three banner getters hand out the banner manager's flows without wrapping them; replay
     * and buffering are whatever the banner manager defines.
     */
    @JvmStatic
    fun getBannerDisplayedFlow(): Flow<SayKitAdDisplayedData> =
        (adManager as AdManagerImpl).dependencies.bannerManager.displayedFlow

    @JvmStatic
    fun getBannerRevenuePaidFlow(): Flow<SayKitAdRevenuePaidData> =
        (adManager as AdManagerImpl).dependencies.bannerManager.revenuePaidFlow

    @JvmStatic
    fun getBannerShownFlow(): Flow<SayKitAdShownData> =
        (adManager as AdManagerImpl).dependencies.bannerManager.shownFlow

    /**
     * Reports the id of the language currently in use, which can differ from getSystemLanguage
     * after overrideLanguage.
     */
    @JvmStatic
    fun getCurrentLanguage(): String {
        return (languageManager as LanguageManagerImpl).current.id
    }

    /**
     * Passes through MemoryInfoImpl's free memory figure unchanged; getTotalMemory reads the same
     * source.
     */
    @JvmStatic
    fun getFreeMemory(): Int = (ServiceLocator2.memoryInfo.value as MemoryInfoImpl).freeMemory()

    /**
     * Reads the game settings JSON from whichever SdkConfig is currently loaded, so the result can
     * change after a remote config update.
     */
    @JvmStatic
    fun getGameSettingsJson(): String = SdkConfig.config.gameSettingsJson

    /**
     * False until init is Done. After that it is true only if consent is accepted and the consent
     * config's gdprTimestamp is not later than the acceptance time. Example: config timestamp 100
     * and acceptance at 120 gives true, but a config republished with timestamp 150 makes it false
     * until consent is accepted again.
     */
    @JvmStatic
    fun getGdprStatus(): Boolean {
        return when (initializer.state == SayKitInitState.Done) {
            false -> false
            true -> consentManager.run {
                (dependencies.consentState as ConsentState).isAccepted &&
                        consentConfig().gdprTimestamp <= (dependencies.consentState as ConsentState).acceptedTimestamp
            }
        }
    }

    /**
     * Reads the initializer state directly; the Callbacks object offers a change callback instead
     * of polling.
     */
    @JvmStatic
    fun getInitState(): SayKitInitState = initializer.state

    /**
     * Interstitial flows come from the fullscreen ad manager, the same component that serves
     * rewarded flows further down.
     */
    @JvmStatic
    fun getInterstitialDisplayedFlow(): Flow<SayKitAdDisplayedData> =
        (adManager as AdManagerImpl).dependencies.fullscreenAdManager.interstitialDisplayedFlow

    @JvmStatic
    fun getInterstitialRevenuePaidFlow(): Flow<SayKitAdRevenuePaidData> =
        (adManager as AdManagerImpl).dependencies.fullscreenAdManager.interstitialRevenuePaidFlow

    @JvmStatic
    fun getInterstitialShownFlow(): Flow<SayKitAdShownData> =
        (adManager as AdManagerImpl).dependencies.fullscreenAdManager.interstitialShownFlow

    /**
     * A null key is looked up as the empty string, and the five optional values are forwarded
     * unchanged, nulls included.
     */
    @JvmStatic
    fun getLocalization(
        key: String?,
        val1: String? = null,
        val2: String? = null,
        val3: String? = null,
        val4: String? = null,
        val5: String? = null,
    ): SayKitLocalization {
        return (ServiceLocator2.localizationHolder.value as LocalizationImpl).get(key.orEmpty, val1, val2, val3, val4, val5)
    }

    /**
     * Exposes the localization holder's paths as a Flow, so callers observe updates instead of a
     * single snapshot.
     */
    @JvmStatic
    fun getLocalizationPaths(): Flow<Set<String>> = (ServiceLocator2.localizationHolder.value as LocalizationImpl).paths

    /**
     * A token that has not arrived yet is returned as an empty string, never null.
     */
    @JvmStatic
    fun getNotificationToken(): String = NotificationBridge.token ?: ""

    /**
     * The timer is updated and read inside its own lock, so no other update interleaves between
     * the two steps. The result is truncated to whole seconds, so 95.8 s returns 95. The level
     * start methods use the same update-then-read block.
     */
    @JvmStatic
    fun getPlayingTime(): Int {
        val timer = ServiceLocator2.playingTimer.value as PlayingTimerImpl
        val playingTime = synchronized(timer) {
            timer.update()
            timer.playingTime
        }

        return playingTime.inWholeSeconds.toInt()
    }

    /**
     * A StateFlow, so a collector receives the current premium flag at once and then each change.
     */
    @JvmStatic
    fun getPremiums(): StateFlow<Boolean> = (premiumManager as PremiumManagerImpl).premiums

    /**
     * Passes through the localization holder's prioritized language ids.
     */
    @JvmStatic
    fun getPrioritizedLanguages(): Set<String> =
        (ServiceLocator2.localizationHolder.value as LocalizationImpl).prioritizedLanguages

    /**
     * Builds one of two https URLs on the same host. The path segment is privacy-policy-cn when
     * the privacy policy's current language code equals Locale.CHINA's language code, zh, and
     * privacy-policy otherwise. Only the language part is compared, so the region plays no role.
     */
    @JvmStatic
    fun getPrivacyPolicyLink(): String {
        val language = ((ServiceLocator2.privacyPolicy.value as PrivacyPolicyImpl)
            .dependencies.languageManager as LanguageManagerImpl).current.code

        return when (language == Locale.CHINA.language) {
            false -> HttpUrl.Builder()
                .scheme("https")
                .host("publisher.example")
                .addPathSegment("privacy-policy")
                .build()
                .toString()

            true -> HttpUrl.Builder()
                .scheme("https")
                .host("publisher.example")
                .addPathSegment("privacy-policy-cn")
                .build()
                .toString()
        }
    }

    /**
     * True once either rate-app popup method has set popupShown.
     */
    @JvmStatic
    fun getRateAppStatus(): Boolean = (ServiceLocator2.rateAppState.value as RateAppImpl).popupShown.value

    /**
     * Combines the cache directory with the file name SdkConfig.configFileName derives from the
     * stored device id and the app version name. Only the absolute path is built; whether the file
     * exists is not checked here.
     */
    @JvmStatic
    fun getRemoteConfigPath(): String {
        val fileName = SdkConfig.configFileName(
            (ServiceLocator2.deviceIdHolder.value as DeviceIdHolderImpl).deviceId,
            appInfo.version.name,
        )

        return File((ServiceLocator2.directory.value as DirectoryImpl).cacheDir.value, fileName).absolutePath
    }

    /**
     * -1 is returned before init is Done; after that, the timestamp comes from the runtime section
     * of the loaded config.
     */
    @JvmStatic
    fun getRequestConfigTimestamp(): Int {
        return when (initializer.state != SayKitInitState.Done) {
            true -> -1
            false -> SdkConfig.config.runtime.timestamp
        }
    }

    /**
     * Rewarded flows mirror the interstitial ones on the same fullscreen ad manager.
     */
    @JvmStatic
    fun getRewardedDisplayedFlow(): Flow<SayKitAdDisplayedData> =
        (adManager as AdManagerImpl).dependencies.fullscreenAdManager.rewardedDisplayedFlow

    @JvmStatic
    fun getRewardedRevenuePaidFlow(): Flow<SayKitAdRevenuePaidData> =
        (adManager as AdManagerImpl).dependencies.fullscreenAdManager.rewardedRevenuePaidFlow

    @JvmStatic
    fun getRewardedShownFlow(): Flow<SayKitAdShownData> =
        (adManager as AdManagerImpl).dependencies.fullscreenAdManager.rewardedShownFlow

    /**
     * Delegates to the session holder, so the id follows its notion of the current session.
     */
    @JvmStatic
    fun getSessionId(): String = (ServiceLocator2.sessionHolder.value as SessionHolderImpl).sessionId()

    /**
     * Same -1 sentinel before Done as getRequestConfigTimestamp; afterwards it returns
     * vip_expire_at from the runtime config.
     */
    @JvmStatic
    fun getSubscriptionExpirationTimestamp(): Int {
        return when (initializer.state != SayKitInitState.Done) {
            true -> -1
            false -> SdkConfig.config.runtime.vip_expire_at
        }
    }

    /**
     * The system language id, unaffected by overrideLanguage; RuntimeInfo.getLanguage returns the
     * same value.
     */
    @JvmStatic
    fun getSystemLanguage(): String {
        return (languageManager as LanguageManagerImpl).systemLanguage().id
    }

    @JvmStatic
    fun getTotalMemory(): Int = (ServiceLocator2.memoryInfo.value as MemoryInfoImpl).totalMemory()

    /**
     * The link is marked deferred while init is not Done, and its source is always
     * RequestSource.Direct.
     */
    @JvmStatic
    fun handleDeepLink(uri: Uri) {
        val handler = deepLinkHandler as DeepLinkHandlerImpl
        val isDeferred = getInitState() != SayKitInitState.Done

        handler.handle(uri, RequestSource.Direct, isDeferred)
    }

    /**
     * Checks the current, fallback and default tables in that order and stops at the first one
     * containing the key. A null table counts as a miss, so the result is false only when all
     * three miss. A null key is checked as the empty string.
     */
    @JvmStatic
    fun hasLocalization(key: String?): Boolean {
        val localization = ServiceLocator2.localizationHolder.value as LocalizationImpl
        val keyOrEmpty = key.orEmpty

        if (localization.currentLanguageTable?.entries()?.containsKey(keyOrEmpty) != true) {
            if (localization.fallbackLanguageTable?.entries()?.containsKey(keyOrEmpty) != true) {
                if (localization.defaultLanguageTable?.entries()?.containsKey(keyOrEmpty) != true) {
                    return false
                }
            }
        }

        return true
    }

    /**
     * Same main-context, NonCancellable pattern as disablePremium.
     */
    @JvmStatic
    suspend fun hideBanner() {
        withContext((coroutineContexts as CoroutineContextsImpl).main.value + NonCancellable) {
            adManager.hideBanner()
        }
    }

    /**
     * A null config throws IllegalArgumentException; otherwise initialization runs asynchronously
     * and this returns at once.
     */
    @JvmStatic
    fun initIfNeeded(
        config: SayKitConfig?,
        environmentParams: String? = null,
    ) {
        requireNotNull(config) {
            "config is null"
        }

        // Read on the calling thread before the launch, so the initializer receives the startup
        // duration at the moment of this call rather than when the coroutine runs.
        val startTime = ServiceLocator2.startupDuration.value.value

        coroutineScopeLogic.launch {
            initializer.initIfNeeded(config, environmentParams, startTime)
        }
    }

    /**
     * Asks the Facebook SDK directly, independent of SayKit's own init state.
     */
    @JvmStatic
    fun isFacebookSdkInitialized(): Boolean {
        return FacebookSdk.isInitialized()
    }

    /**
     * False before Done. After that, all three must hold: the SDK-level GDPR flag, a published
     * consent config and a positive gdprTimestamp. A published config with timestamp 0 still
     * returns false.
     */
    @JvmStatic
    fun isGdprApplicable(): Boolean {
        return when (initializer.state == SayKitInitState.Done) {
            false -> false
            true -> consentManager.run {
                SdkConfig.isGdprApplicable &&
                        consentConfig().published &&
                        consentConfig().gdprTimestamp > 0
            }
        }
    }

    /**
     * Same as the overload below with a zero countdown; false whenever ads are disabled.
     */
    @JvmStatic
    fun isInterstitialAvailable(place: String?): Boolean {
        val manager = adManager as AdManagerImpl

        return when (manager.enabled.value) {
            false -> false
            true -> manager.dependencies.fullscreenAdManager.isInterstitialAvailable(
                place,
                Duration.ZERO,
            )
        }
    }

    /**
     * Ads enabled is checked here first; the place and countdown go to the fullscreen ad manager
     * unchanged.
     */
    @JvmStatic
    fun isInterstitialAvailable(
        place: String?,
        countdown: Duration,
    ): Boolean {
        val manager = adManager as AdManagerImpl

        return when (manager.enabled.value) {
            false -> false
            true -> manager.dependencies.fullscreenAdManager.isInterstitialAvailable(
                place,
                countdown,
            )
        }
    }

    /**
     * Reads only the config, not ad readiness. It is true when ads are enabled, the place resolves
     * to an ads place, and that place's group has a PopupTypeCustom popup type.
     */
    @JvmStatic
    fun isInterstitialWithCustomPopup(place: String?): Boolean {
        val manager = adManager as AdManagerImpl

        if (manager.enabled.value) {
            val config = SdkConfig.config
            // Place keys are normalized here as in the rewarded checks: null becomes
            // ad_interstitial_null, a whitespace-only place becomes ad_interstitial_empty, and
            // anything else is trimmed, so " shop " looks up "shop".
            val key = when (place) {
                null -> "ad_interstitial_null"
                else -> place.trim().let { if (it.isEmpty()) "ad_interstitial_empty" else it }
            }

            val adsPlace = config.findAdsPlace(key)
            if (adsPlace != null) {
                // An unknown group or a non-custom popup type yields false; an unknown place falls
                // through to the false below.
                return config.findAdsGroup(adsPlace.group)?.popupType is PopupTypeCustom
            }
        }

        return false
    }

    /**
     * True only when ads are enabled, the normalized placement is not blocked, and either a
     * rewarded ad is ready or an interstitial can stand in for it.
     */
    @JvmStatic
    fun isRewardedAvailable(place: String?): Boolean {
        val manager = adManager as AdManagerImpl

        if (manager.enabled.value) {
            val fullscreenAdManager = manager.dependencies.fullscreenAdManager
            val key = when (place) {
                null -> "ad_rewarded_null"
                else -> place.trim().let { if (it.isEmpty()) "ad_rewarded_empty" else it }
            }

            // A blocked placement returns false without asking the mediator; the check is made
            // with true and a zero duration.
            if (!fullscreenAdManager.isPlacementBlocked(key, true, Duration.ZERO)) {
                val maxMediator = fullscreenAdManager.dependencies.maxMediator
                if (maxMediator.isRewardedReady()) {
                    return true
                }

                // The fallback applies only when interstitial_reward_enabled passes isTrue and the
                // mediator reports an interstitial ready for the rewarded case.
                if (isTrue(SdkConfig.config.ads_settings.interstitial_reward_enabled) &&
                    maxMediator.isInterstitialReady(true)
                ) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Checks configuration only, not ad readiness. If findAdsPlace returns null, the expression
     * becomes null !is PlaceStatusOff, which is true, so a place missing from config counts as
     * available. Only an explicit PlaceStatusOff, or disabled ads, gives false.
     */
    @JvmStatic
    fun isRewardedPlacementAvailable(place: String?): Boolean {
        val manager = adManager as AdManagerImpl

        return when (manager.enabled.value) {
            false -> false
            true -> {
                val config = SdkConfig.config
                val key = when (place) {
                    null -> "ad_rewarded_null"
                    else -> place.trim().let { if (it.isEmpty()) "ad_rewarded_empty" else it }
                }

                config.findAdsPlace(key)?.status !is PlaceStatusOff
            }
        }
    }

    /**
     * A null message is logged as an empty string, not skipped.
     */
    @JvmStatic
    fun logCrashlytics(message: String?) {
        val messageOrEmpty = message.orEmpty
        (ServiceLocator2.crashReporter.value as CrashReporterImpl).crashlytics.log(messageOrEmpty)
    }

    /**
     * A null throwable is ignored; nothing is recorded.
     */
    @JvmStatic
    fun logCrashlyticsException(throwable: Throwable?) {
        if (throwable != null) {
            (ServiceLocator2.crashReporter.value as CrashReporterImpl).crashlytics.recordException(throwable)
        }
    }

    /**
     * A null name becomes an empty string; the value and bundle go to FacebookTracker as given.
     */
    @JvmStatic
    fun logFacebookEvent(
        name: String?,
        valueToSum: Float = 0.0f,
        params: Bundle? = null,
    ) {
        FacebookTracker.logFacebookEvent(name.orEmpty, valueToSum, params)
    }

    /**
     * Also routed through FacebookTracker, with the same null-name handling as logFacebookEvent.
     */
    @JvmStatic
    fun logFirebaseEvent(
        name: String?,
        valueToSum: Float = 0.0f,
        params: Bundle? = null,
    ) {
        FacebookTracker.logFirebaseEvent(name.orEmpty, valueToSum, params)
    }

    /**
     * The request id is generated and returned synchronously, and the same id is passed to open
     * with the callback, so the caller can match the later callback to this call. Opening runs on
     * the support page's own scope, not the shared one.
     */
    @JvmStatic
    fun openSupportPage(
        extra: String? = null,
        callback: SayKitSupportCallback?,
    ): String {
        val supportPage = ServiceLocator2.supportPageHolder.value as SupportPageImpl
        val requestId = UUID.randomUUID().toString()

        supportPage.dependencies.coroutineScope.launch {
            supportPage.open(callback, requestId, extra)
        }

        return requestId
    }

    /**
     * A null or blank language returns false without touching the manager; otherwise the trimmed
     * id is passed, and the manager's result is returned.
     */
    @JvmStatic
    fun overrideLanguage(language: String?): Boolean {
        val id = language.trimOrNullIfBlank ?: return false

        return (languageManager as LanguageManagerImpl).override(id)
    }

    /**
     * Throttles updates to at most one per 15 whole seconds of startup duration. Example: last
     * request at 10 and now 26 gives 16 > 15, so the timestamp becomes 26 and an update is
     * launched; at 25 the difference is 15, so it returns false. True means an update was
     * launched, not that it succeeded.
     */
    @JvmStatic
    fun requestRemoteConfigUpdate(): Boolean {
        val currentDuration = ServiceLocator2.startupDuration

        return if (currentDuration.value.value.inWholeSeconds.toInt() - SdkConfig.lastRequestTimestamp > 15) {
            SdkConfig.lastRequestTimestamp = currentDuration.value.value.inWholeSeconds.toInt()

            ServiceLocator2.coroutineScope.value.launch {
                SdkConfig.update()
            }

            true
        } else {
            false
        }
    }

    /**
     * Before Done this does nothing; afterwards revocation runs asynchronously.
     */
    @JvmStatic
    fun revokeGdprConsent() {
        if (initializer.state == SayKitInitState.Done) {
            coroutineScopeLogic.launch {
                consentManager.revokeGdprConsent()
            }
        }
    }

    /**
     * A null key and a null value both become empty strings before reaching Crashlytics.
     */
    @JvmStatic
    fun setCrashlyticsParam(
        key: String?,
        value: String? = null,
    ) {
        val keyOrEmpty = key.orEmpty
        val valueOrEmpty = value.orEmpty
        (ServiceLocator2.crashReporter.value as CrashReporterImpl).crashlytics.setCustomKey(keyOrEmpty, valueOrEmpty)
    }

    /**
     * Null key and value are replaced with empty strings, as in setCrashlyticsParam.
     */
    @JvmStatic
    fun setFirebaseUserProperty(
        key: String?,
        value: String? = null,
    ) {
        val keyOrEmpty = key.orEmpty
        val valueOrEmpty = value.orEmpty
        (ServiceLocator2.firebaseProvider.value as FirebaseProviderImpl).analytics.setUserProperty(keyOrEmpty, valueOrEmpty)
    }

    /**
     * A null context is ignored; an empty or blank string is still stored.
     */
    @JvmStatic
    fun setGameContext(context: String?) {
        context ?: return

        (ServiceLocator2.gameContextStore.value as GameContextStoreImpl).set(context)
    }

    /**
     * Same main-context, NonCancellable pattern as disablePremium.
     */
    @JvmStatic
    suspend fun showBanner() {
        withContext((coroutineContexts as CoroutineContextsImpl).main.value + NonCancellable) {
            adManager.showBanner()
        }
    }

    /**
     * Unlike showRateAppPopup, no review flow is launched here; the popup is left to the caller,
     * and rate is tracked as param1 with extra set to custom.
     */
    @JvmStatic
    fun showCustomRateAppPopup(rate: Int = 0): Boolean {
        val state = ServiceLocator2.rateAppState.value as RateAppImpl

        // Only a call made while popupShown is false proceeds. It then sets popupShown, so every
        // later call returns false.
        return when (state.popupShown.value) {
            true -> false

            false -> {
                // rateAppShown is set before the event is emitted, both under InterstitialState's
                // lock, the same steps showRateAppPopup takes.
                synchronized(InterstitialState) {
                    InterstitialState.rateAppShown = true
                    InterstitialState.events.tryEmit(Unit)
                }

                state.popupShown.value = true

                state.dependencies.eventTracker.track("rate_app", param1 = rate, extra = "custom")

                true
            }
        }
    }

    /**
     * False when ads are disabled; otherwise the fullscreen manager's answer, with a zero
     * countdown and false as the third argument.
     */
    @JvmStatic
    fun showInterstitial(
        place: String?,
        callback: SayKitInterstitialClosedCallback? = null,
    ): Boolean {
        val manager = adManager as AdManagerImpl

        return when (manager.enabled.value) {
            false -> false
            true -> manager.dependencies.fullscreenAdManager.showInterstitial(
                place,
                Duration.ZERO,
                false,
                callback,
            )
        }
    }

    /**
     * Same as the overload above, but passes the caller's countdown instead of zero.
     */
    @JvmStatic
    fun showInterstitial(
        place: String?,
        countdown: Duration,
        callback: SayKitInterstitialClosedCallback? = null,
    ): Boolean {
        val manager = adManager as AdManagerImpl

        return when (manager.enabled.value) {
            false -> false
            true -> manager.dependencies.fullscreenAdManager.showInterstitial(
                place,
                countdown,
                false,
                callback,
            )
        }
    }

    /**
     * True means the review flow was requested, not that the user reviewed. InterstitialState and
     * popupShown are updated before the flow launches, and the method returns before the flow
     * runs.
     */
    @JvmStatic
    fun showRateAppPopup(): Boolean {
        val state = ServiceLocator2.rateAppState.value as RateAppImpl

        // Same guard as the custom popup: once popupShown is true, this returns false without
        // showing anything.
        if (state.popupShown.value) {
            return false
        }

        synchronized(InterstitialState) {
            InterstitialState.rateAppShown = true
            InterstitialState.events.tryEmit(Unit)
        }

        state.popupShown.value = true

        state.dependencies.eventTracker.track("rate_app")

        // popupShown is already true at this point and nothing here resets it, so every later call
        // returns false however the flow ends.
        state.dependencies.coroutineScope.launch {
            state.showReviewFlow()
        }

        return true
    }

    /**
     * False when ads are disabled; otherwise the place, false and the callback go to the
     * fullscreen ad manager.
     */
    @JvmStatic
    fun showRewarded(
        place: String?,
        callback: SayKitRewardedClosedCallback? = null,
    ): Boolean {
        val manager = adManager as AdManagerImpl

        return when (manager.enabled.value) {
            false -> false
            true -> manager.dependencies.fullscreenAdManager.showRewarded(
                place,
                false,
                callback,
            )
        }
    }

    /**
     * Logs the load timer's elapsed time in milliseconds, cut to Int, followed by the stored
     * session count; the remaining arguments are fixed.
     */
    @JvmStatic
    fun trackApplicationLoaded() {
        EventLogger.log(
            EventLogger,
            "app_loaded",
            (ServiceLocator2.loadTimer.value as LoadTimerImpl).elapsed().inWholeMilliseconds.toInt(),
            (ServiceLocator2.storage.value as StorageImpl).sessionCount,
            0,
            null,
            null,
            248,
        )
    }

    /**
     * Blank or null params and tag become null before reaching the sink.
     */
    @JvmStatic
    fun trackChunkCompleted(
        params: String? = null,
        tag: String? = null,
    ) {
        val sink = eventSink as GameEventSinkImpl
        val paramsTrimmed = params.trimOrNullIfBlank
        val tagTrimmed = tag.trimOrNullIfBlank

        sink.chunkCompleted(paramsTrimmed, tagTrimmed)
    }

    /**
     * Same trimming as trackChunkCompleted, reported as a failure.
     */
    @JvmStatic
    fun trackChunkFailed(
        params: String? = null,
        tag: String? = null,
    ) {
        val sink = eventSink as GameEventSinkImpl
        val paramsTrimmed = params.trimOrNullIfBlank
        val tagTrimmed = tag.trimOrNullIfBlank

        sink.chunkFailed(paramsTrimmed, tagTrimmed)
    }

    /**
     * A blank name, params or tag becomes null; number goes first in the sink's argument order.
     */
    @JvmStatic
    fun trackChunkStarted(
        name: String?,
        number: Int,
        params: String? = null,
        tag: String? = null,
    ) {
        val sink = eventSink as GameEventSinkImpl
        val nameTrimmed = name.trimOrNullIfBlank
        val paramsTrimmed = params.trimOrNullIfBlank
        val tagTrimmed = tag.trimOrNullIfBlank

        sink.chunkStarted(number, nameTrimmed, paramsTrimmed, tagTrimmed)
    }

    /**
     * Forwards every argument unchanged; unlike most tracking methods here, nothing is trimmed.
     */
    @JvmStatic
    fun trackEvent(
        name: String?,
        param1: Long = 0,
        param2: Long = 0,
        param3: Long = 0,
        param4: Long = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null,
    ) {
        ServiceLocator2.eventTracker.value.trackEvent(name, param1, param2, param3, param4, extra1, extra2, tag)
    }

    /**
     * Place and extra are trimmed, with blank values becoming null; amount and total pass through
     * untouched. The three methods below follow the same pattern.
     */
    @JvmStatic
    fun trackHardIncome(
        amount: Long,
        total: Long,
        place: String? = null,
        extra: String? = null,
    ) {
        val amounts = ServiceLocator2.amountsSource.value
        val placeTrimmed = place.trimOrNullIfBlank
        val extraTrimmed = extra.trimOrNullIfBlank

        (amounts as AmountsSourceImpl).hardIncome(amount, total, placeTrimmed, extraTrimmed)
    }

    /**
     * Same trimming as trackHardIncome, reported as outcome.
     */
    @JvmStatic
    fun trackHardOutcome(
        amount: Long,
        total: Long,
        place: String? = null,
        extra: String? = null,
    ) {
        val amounts = ServiceLocator2.amountsSource.value
        val placeTrimmed = place.trimOrNullIfBlank
        val extraTrimmed = extra.trimOrNullIfBlank

        (amounts as AmountsSourceImpl).hardOutcome(amount, total, placeTrimmed, extraTrimmed)
    }

    /**
     * Same main-context, NonCancellable pattern as disablePremium.
     */
    @JvmStatic
    suspend fun trackInterstitialOffer(
        place: String?,
        extra: String? = null,
    ) {
        withContext((coroutineContexts as CoroutineContextsImpl).main.value + NonCancellable) {
            adManager.trackInterstitialOffer(place, extra)
        }
    }

    /**
     * Null name and params become empty strings, not null. ownedItems and the source type code
     * fill the first two numeric slots, and the third is 0.
     */
    @JvmStatic
    fun trackItem(
        name: String?,
        ownedItems: Int = 0,
        itemSourceType: SayKitItemSourceType,
        params: String? = null,
    ) {
        val nameOrEmpty = name.orEmpty
        val paramsOrEmpty = params.orEmpty

        EventLogger.log(EventLogger, "item", ownedItems, itemSourceType.code, 0, nameOrEmpty, paramsOrEmpty, 152)
    }

    /**
     * Same layout as trackItem under the item_loss name.
     */
    @JvmStatic
    fun trackItemLoss(
        name: String?,
        ownedItems: Int = 0,
        itemSourceType: SayKitItemSourceType,
        params: String? = null,
    ) {
        val nameOrEmpty = name.orEmpty
        val paramsOrEmpty = params.orEmpty

        EventLogger.log(EventLogger, "item_loss", ownedItems, itemSourceType.code, 0, nameOrEmpty, paramsOrEmpty, 152)
    }

    /**
     * Records the event first, then a chunk completion with null params and tag, then the progress
     * notification.
     */
    @JvmStatic
    fun trackLevelCompleted(
        level: Int,
        score: Long = 0,
        number: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null,
    ) {
        val sink = eventSink as GameEventSinkImpl
        val extra1Trimmed = extra1.trimOrNullIfBlank
        val extra2Trimmed = extra2.trimOrNullIfBlank
        val tagTrimmed = tag.trimOrNullIfBlank

        // The duration comes from the level timer for this level. The event carries its whole
        // seconds as param1, score as param2, number as param3 and 0 as param4.
        val duration = sink.dependencies.levelTimer.levelDuration(level)
        sink.dependencies.eventTracker.trackEvent(
            "level_completed", duration.inWholeSeconds, score, number.toLong(), 0L,
            extra1Trimmed, extra2Trimmed, tagTrimmed,
        )
        sink.chunkCompleted(null, null)
        // Only the completed path passes the level to ProgressEvents; trackLevelFailed does not
        // call it.
        ProgressEvents.onLevelCompleted(level)
    }

    /**
     * The duration comes from extraDuration with the trimmed tag, the same normalization
     * trackLevelExtraStarted applies before storing levelExtraTag.
     */
    @JvmStatic
    fun trackLevelExtraCompleted(
        score: Long = 0,
        number: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null,
    ) {
        val sink = eventSink as GameEventSinkImpl
        val extra1Trimmed = extra1.trimOrNullIfBlank
        val extra2Trimmed = extra2.trimOrNullIfBlank
        val tagTrimmed = tag.trimOrNullIfBlank

        val duration = sink.dependencies.levelTimer.extraDuration(tagTrimmed)
        sink.dependencies.eventTracker.trackEvent(
            "level_extra_completed", duration.inWholeSeconds, score, number.toLong(), 0L,
            extra1Trimmed, extra2Trimmed, tagTrimmed,
        )
        sink.chunkCompleted(null, null)
    }

    /**
     * Mirrors trackLevelExtraCompleted, but ends with a chunk failure.
     */
    @JvmStatic
    fun trackLevelExtraFailed(
        score: Long = 0,
        number: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null,
    ) {
        val sink = eventSink as GameEventSinkImpl
        val extra1Trimmed = extra1.trimOrNullIfBlank
        val extra2Trimmed = extra2.trimOrNullIfBlank
        val tagTrimmed = tag.trimOrNullIfBlank

        val duration = sink.dependencies.levelTimer.extraDuration(tagTrimmed)
        sink.dependencies.eventTracker.trackEvent(
            "level_extra_failed", duration.inWholeSeconds, score, number.toLong(), 0L,
            extra1Trimmed, extra2Trimmed, tagTrimmed,
        )
        sink.chunkFailed(null, null)
    }

    /**
     * Stores the trimmed tag and the current playing time on the level timer's storage, then
     * tracks the event with number as param3, and finally resets the interstitial lost tracker.
     */
    @JvmStatic
    fun trackLevelExtraStarted(
        number: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null,
    ) {
        val sink = eventSink as GameEventSinkImpl
        val extra1Trimmed = extra1.trimOrNullIfBlank
        val extra2Trimmed = extra2.trimOrNullIfBlank
        val tagTrimmed = tag.trimOrNullIfBlank

        val levelTimer = sink.dependencies.levelTimer
        val storage = levelTimer.dependencies.storage
        storage.levelExtraTag = tagTrimmed
        val timer = levelTimer.dependencies.playingTimer
        // Updated and read under the timer's lock, as in getPlayingTime, so the stored start time
        // is current.
        val playingTime = synchronized(timer) {
            timer.update()
            timer.playingTime
        }
        storage.levelExtraStartTime = playingTime

        sink.dependencies.eventTracker.trackEvent(
            "level_extra_started", 0L, 0L, number.toLong(), 0L, extra1Trimmed, extra2Trimmed, tagTrimmed,
        )

        // Every start event, whether level, stage or extra, logs a marker and then resets this
        // tracker.
        val lostTracker = sink.dependencies.interstitialLostTracker as AdInterstitialLostTracker
        lostTracker.dependencies.logger.log("[AdInterstitialLostTracker][levelExtraStarted]")
        lostTracker.reset()
    }

    /**
     * Same event layout as trackLevelCompleted; it ends with a chunk failure and does not notify
     * ProgressEvents.
     */
    @JvmStatic
    fun trackLevelFailed(
        level: Int,
        score: Long = 0,
        number: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null,
    ) {
        val sink = eventSink as GameEventSinkImpl
        val extra1Trimmed = extra1.trimOrNullIfBlank
        val extra2Trimmed = extra2.trimOrNullIfBlank
        val tagTrimmed = tag.trimOrNullIfBlank

        val duration = sink.dependencies.levelTimer.levelDuration(level)
        sink.dependencies.eventTracker.trackEvent(
            "level_failed", duration.inWholeSeconds, score, number.toLong(), 0L, extra1Trimmed, extra2Trimmed, tagTrimmed,
        )
        sink.chunkFailed(null, null)
    }

    /**
     * The duration is looked up by stage number, so number should match the one passed to
     * trackLevelStageStarted.
     */
    @JvmStatic
    fun trackLevelStageCompleted(
        score: Long = 0,
        number: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null,
    ) {
        val sink = eventSink as GameEventSinkImpl
        val extra1Trimmed = extra1.trimOrNullIfBlank
        val extra2Trimmed = extra2.trimOrNullIfBlank
        val tagTrimmed = tag.trimOrNullIfBlank

        val duration = sink.dependencies.levelTimer.stageDuration(number)
        sink.dependencies.eventTracker.trackEvent(
            "level_stage_completed", duration.inWholeSeconds, score, number.toLong(), 0L,
            extra1Trimmed, extra2Trimmed, tagTrimmed,
        )
        sink.chunkCompleted(null, null)
    }

    /**
     * Mirrors trackLevelStageCompleted, but ends with a chunk failure.
     */
    @JvmStatic
    fun trackLevelStageFailed(
        score: Long = 0,
        number: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null,
    ) {
        val sink = eventSink as GameEventSinkImpl
        val extra1Trimmed = extra1.trimOrNullIfBlank
        val extra2Trimmed = extra2.trimOrNullIfBlank
        val tagTrimmed = tag.trimOrNullIfBlank

        val duration = sink.dependencies.levelTimer.stageDuration(number)
        sink.dependencies.eventTracker.trackEvent(
            "level_stage_failed", duration.inWholeSeconds, score, number.toLong(), 0L,
            extra1Trimmed, extra2Trimmed, tagTrimmed,
        )
        sink.chunkFailed(null, null)
    }

    /**
     * Stores number as levelStageNumber and the current playing time as the stage start, then
     * tracks and resets the lost tracker like the other start events.
     */
    @JvmStatic
    fun trackLevelStageStarted(
        number: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null,
    ) {
        val sink = eventSink as GameEventSinkImpl
        val extra1Trimmed = extra1.trimOrNullIfBlank
        val extra2Trimmed = extra2.trimOrNullIfBlank
        val tagTrimmed = tag.trimOrNullIfBlank

        val levelTimer = sink.dependencies.levelTimer
        val storage = levelTimer.dependencies.storage
        storage.levelStageNumber = number
        val timer = levelTimer.dependencies.playingTimer
        val playingTime = synchronized(timer) {
            timer.update()
            timer.playingTime
        }
        storage.levelStageStartTime = playingTime

        sink.dependencies.eventTracker.trackEvent(
            "level_stage_started", 0L, 0L, number.toLong(), 0L, extra1Trimmed, extra2Trimmed, tagTrimmed,
        )

        val lostTracker = sink.dependencies.interstitialLostTracker as AdInterstitialLostTracker
        lostTracker.dependencies.logger.log("[AdInterstitialLostTracker][levelStageStarted]")
        lostTracker.reset()
    }

    /**
     * Here param1 is 0 and score is param2. The level goes both to storage and to SharedPrefs
     * under SAYKIT_ANALYTIC_LEVEL.
     */
    @JvmStatic
    fun trackLevelStarted(
        level: Int,
        score: Long = 0,
        number: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null,
    ) {
        val sink = eventSink as GameEventSinkImpl
        val extra1Trimmed = extra1.trimOrNullIfBlank
        val extra2Trimmed = extra2.trimOrNullIfBlank
        val tagTrimmed = tag.trimOrNullIfBlank

        val levelTimer = sink.dependencies.levelTimer
        val storage = levelTimer.dependencies.storage
        storage.currentLevel = level
        // Written to SharedPrefs as well as to storage; Debug.overrideTrackLevel changes only
        // storage.
        SharedPrefs.putInt("SAYKIT_ANALYTIC_LEVEL", level)
        val timer = levelTimer.dependencies.playingTimer
        val playingTime = synchronized(timer) {
            timer.update()
            timer.playingTime
        }
        storage.levelStartTime = playingTime

        sink.dependencies.eventTracker.trackEvent(
            "level_started", 0L, score, number.toLong(), 0L, extra1Trimmed, extra2Trimmed, tagTrimmed,
        )

        val lostTracker = sink.dependencies.interstitialLostTracker as AdInterstitialLostTracker
        lostTracker.dependencies.logger.log("[AdInterstitialLostTracker][levelStarted]")
        lostTracker.reset()
        // ProgressEvents is notified last, after the tracker reset.
        ProgressEvents.onLevelStarted()
    }

    /**
     * Same main-context, NonCancellable pattern as disablePremium.
     */
    @JvmStatic
    suspend fun trackRewardedOffer(
        place: String?,
        extra: String? = null,
    ) {
        withContext((coroutineContexts as CoroutineContextsImpl).main.value + NonCancellable) {
            adManager.trackRewardedOffer(place, extra)
        }
    }

    /**
     * A null screen is sent as an empty string in the first string slot; the numeric slots are 0.
     */
    @JvmStatic
    fun trackScreen(screen: String?) {
        EventLogger.log(EventLogger, "screen", 0, 0, 0, screen.orEmpty, null, 222)
    }

    @JvmStatic
    fun trackSoftIncome(
        amount: Long,
        total: Long,
        place: String? = null,
        extra: String? = null,
    ) {
        val amounts = ServiceLocator2.amountsSource.value
        val placeTrimmed = place.trimOrNullIfBlank
        val extraTrimmed = extra.trimOrNullIfBlank

        (amounts as AmountsSourceImpl).softIncome(amount, total, placeTrimmed, extraTrimmed)
    }

    @JvmStatic
    fun trackSoftOutcome(
        amount: Long,
        total: Long,
        place: String? = null,
        extra: String? = null,
    ) {
        val amounts = ServiceLocator2.amountsSource.value
        val placeTrimmed = place.trimOrNullIfBlank
        val extraTrimmed = extra.trimOrNullIfBlank

        (amounts as AmountsSourceImpl).softOutcome(amount, total, placeTrimmed, extraTrimmed)
    }

    /**
     * Nothing is sent or stored while ProgressEvents is disabled, so the event can still go out
     * once it is enabled. The flag is written only after send returns.
     */
    @JvmStatic
    fun trackTutorialCompleted() {
        if (ProgressEvents.isEnabled) {
            val key = ProgressEvents.tutorialCompletedKey
            // Sent only once per install
            if (SharedPrefs.getInt(key) == 0) {
                ProgressEvents.send("tutorial_completed")
                SharedPrefs.putInt(key, 1)
            }
        }
    }

    /**
     * Null name and step become empty strings.
     */
    @JvmStatic
    fun trackTutorialStep(
        name: String?,
        step: String?,
    ) {
        EventLogger.trackTutorialStep(name.orEmpty, step.orEmpty)
    }

    /**
     * The map is serialized by the sink's Gson with an explicit TypeToken so the generic
     * Map<String, Any?> type is kept. A null map sends null, while an empty map becomes "{}". The
     * tag is trimmed, but the JSON is not.
     */
    @JvmStatic
    fun trackChunkCompleted(
        params: Map<String, Any?>? = null,
        tag: String? = null,
    ) {
        val sink = eventSink as GameEventSinkImpl
        val tagTrimmed = tag.trimOrNullIfBlank

        val json = if (params != null) {
            val serializer = sink.dependencies.jsonSerializer
            serializer.dependencies.gson.toJson(params, object : TypeToken<Map<String, Any?>>() {}.type)
        } else {
            null
        }

        sink.chunkCompleted(json, tagTrimmed)
    }

    /**
     * Same serialization as the map overload of trackChunkCompleted, reported as a failure.
     */
    @JvmStatic
    fun trackChunkFailed(
        params: Map<String, Any?>? = null,
        tag: String? = null,
    ) {
        val sink = eventSink as GameEventSinkImpl
        val tagTrimmed = tag.trimOrNullIfBlank

        val json = if (params != null) {
            val serializer = sink.dependencies.jsonSerializer
            serializer.dependencies.gson.toJson(params, object : TypeToken<Map<String, Any?>>() {}.type)
        } else {
            null
        }

        sink.chunkFailed(json, tagTrimmed)
    }

    /**
     * Same serialization as the map overload of trackChunkCompleted, with the trimmed name and
     * number.
     */
    @JvmStatic
    fun trackChunkStarted(
        name: String?,
        number: Int,
        params: Map<String, Any?>? = null,
        tag: String? = null,
    ) {
        val sink = eventSink as GameEventSinkImpl
        val nameTrimmed = name.trimOrNullIfBlank
        val tagTrimmed = tag.trimOrNullIfBlank

        val json = if (params != null) {
            val serializer = sink.dependencies.jsonSerializer
            serializer.dependencies.gson.toJson(params, object : TypeToken<Map<String, Any?>>() {}.type)
        } else {
            null
        }

        sink.chunkStarted(number, nameTrimmed, json, tagTrimmed)
    }

    /**
     * Serialized with JsonUtils rather than the sink's Gson. A null map becomes an empty string
     * here, where the chunk overloads pass null.
     */
    @JvmStatic
    fun trackItem(
        name: String?,
        ownedItems: Int = 0,
        itemSourceType: SayKitItemSourceType,
        params: Map<String, Any?>? = null,
    ) {
        val nameOrEmpty = name.orEmpty
        val json = if (params != null) {
            JsonUtils.toJson(params, object : TypeToken<Map<String, Any?>>() {}.type)
        } else {
            ""
        }

        EventLogger.log(EventLogger, "item", ownedItems, itemSourceType.code, 0, nameOrEmpty, json, 152)
    }

    /**
     * Same serialization as the map overload of trackItem under the item_loss name.
     */
    @JvmStatic
    fun trackItemLoss(
        name: String?,
        ownedItems: Int = 0,
        itemSourceType: SayKitItemSourceType,
        params: Map<String, Any?>? = null,
    ) {
        val nameOrEmpty = name.orEmpty
        val json = if (params != null) {
            JsonUtils.toJson(params, object : TypeToken<Map<String, Any?>>() {}.type)
        } else {
            ""
        }

        EventLogger.log(EventLogger, "item_loss", ownedItems, itemSourceType.code, 0, nameOrEmpty, json, 152)
    }

    /**
     * Returns at once; the check runs on the shared scope and reports through the callback.
     */
    @JvmStatic
    fun checkInAppProduct(
        json: String?,
        callback: SayKitInAppProductCallback?,
    ) {
        coroutineScopeLogic.launch {
            purchaseChecker.checkInAppProduct(json, callback)
        }
    }

    /**
     * A null activity throws IllegalArgumentException; otherwise the extension from the shared
     * module runs on it.
     */
    @JvmStatic
    fun initSharedModule(activity: Activity?) {
        requireNotNull(activity) {
            "activity is null"
        }

        activity.initSharedModule()
    }

    /**
     * Launched on the shared scope; the product id is passed through unchanged, null included.
     */
    @JvmStatic
    fun openGooglePlaySubscriptionCenter(productId: String?) {
        coroutineScopeLogic.launch {
            googlePlaySubscriptions.openSubscriptionCenter(productId)
        }
    }

    /**
     * Migration runs asynchronously, so a read right after this call may see the config before
     * migration.
     */
    @JvmStatic
    fun requestConfigMigration(sourceVersion: String?) {
        coroutineScopeLogic.launch {
            localConfig.migrate(sourceVersion)
        }
    }

    /**
     * Returns before the request is made; the name, JSON and callback are passed unchanged.
     */
    @JvmStatic
    fun requestLiveServer(
        name: String?,
        json: String?,
        callback: SayKitRequestLiveServerCallback?,
    ) {
        coroutineScopeLogic.launch {
            liveRequestsManager.request(name, json, callback)
        }
    }

    /**
     * The token arrives later; register setNotificationTokenReceivedCallback or poll
     * getNotificationToken.
     */
    @JvmStatic
    fun requestNotificationToken() {
        coroutineScopeLogic.launch {
            NotificationBridge.requestToken()
        }
    }

    /**
     * Stored asynchronously and unchanged, so null is passed through as is; setFirebaseUID and
     * setPlayerId behave the same way.
     */
    @JvmStatic
    fun setExperimentDeviceId(value: String?) {
        coroutineScopeLogic.launch {
            experimentDeviceId.set(value)
        }
    }

    /**
     * Same asynchronous, unchanged pass-through as setExperimentDeviceId.
     */
    @JvmStatic
    fun setFirebaseUID(value: String?) {
        coroutineScopeLogic.launch {
            firebaseUID.set(value)
        }
    }

    /**
     * Same asynchronous, unchanged pass-through as setExperimentDeviceId.
     */
    @JvmStatic
    fun setPlayerId(value: String?) {
        coroutineScopeLogic.launch {
            playerId.set(value)
        }
    }

    /**
     * Runs asynchronously on the shared scope.
     */
    @JvmStatic
    fun trackAvailableMemory() {
        coroutineScopeLogic.launch {
            memoryTracker.trackAvailableMemory()
        }
    }

    /**
     * Runs synchronously, with screen and element forwarded untrimmed.
     */
    @JvmStatic
    fun trackClick(
        screen: String?,
        element: String?,
    ) {
        ClickTracker.trackClick(screen, element)
    }

    /**
     * Launched on the shared scope with place and extra unchanged.
     */
    @JvmStatic
    fun trackInAppOffer(
        place: String?,
        extra: String?,
    ) {
        coroutineScopeLogic.launch {
            purchaseChecker.trackInAppOffer(place, extra)
        }
    }

    /**
     * Catalogue calls are grouped here; both launch on the shared scope and return at once.
     */
    object NonPublic {
        object SayCatalogue {
            @JvmStatic
            fun show(
                placement: String?,
                params: String?,
                callback: SayKitSayCatalogShownCallback?,
            ) {
                coroutineScopeLogic.launch {
                    sayCatalogueManager.show(placement, params, callback)
                }
            }

            @JvmStatic
            fun trackOffer(source: String?) {
                coroutineScopeLogic.launch {
                    sayCatalogueManager.trackOffer(source)
                }
            }
        }
    }

    /**
     * Each setter replaces the previously stored callback, and passing null stores null.
     */
    object Callbacks {
        @JvmStatic
        fun setInitStateChangedCallback(callback: SayKitInitStateChangedCallback?) {
            initializer.stateChangedCallback = callback
        }

        @JvmStatic
        fun setDeepLinkReceivedCallback(callback: SayKitDeepLinkReceivedCallback?) {
            (deepLinkHandler as DeepLinkHandlerImpl).receivedCallback = callback
        }

        @JvmStatic
        fun setNotificationTokenReceivedCallback(callback: SayKitNotificationTokenReceivedCallback?) {
            NotificationBridge.receivedCallback = callback
        }

        @JvmStatic
        fun setRemoteConfigUpdatedCallback(callback: SayKitRemoteConfigUpdatedCallback?) {
            SdkConfig.updatedCallback = callback
        }
    }

    /**
     * getThermalState is read synchronously, while the two setters apply their change
     * asynchronously on the shared scope.
     */
    object Debug {
        @JvmStatic
        fun getThermalState(): String = (powerTracker as PowerTrackerImpl).thermalState

        @JvmStatic
        suspend fun showMediationDebugger() {
            withContext((coroutineContexts as CoroutineContextsImpl).main.value + NonCancellable) {
                adManager.showMediationDebugger()
            }
        }

        /**
         * Only storage.currentLevel changes; the SharedPrefs copy written by trackLevelStarted
         * stays as it was.
         */
        @JvmStatic
        fun overrideTrackLevel(level: Int) {
            coroutineScopeLogic.launch {
                (storage as StorageImpl).currentLevel = level
            }
        }

        /**
         * Applied asynchronously, so logs emitted right after this call may not yet follow the new
         * setting.
         */
        @JvmStatic
        fun setLogsEnabled(enabled: Boolean) {
            coroutineScopeLogic.launch {
                (storage as StorageImpl).logsEnabled = enabled
            }
        }
    }

    /**
     * Synchronous identifiers read from ServiceLocator2; getLanguage returns the same system
     * language id as getSystemLanguage.
     */
    object RuntimeInfo {
        @JvmStatic
        fun getAdvertisingId(): String = (advertisingId as AdvertisingIdImpl).id

        @JvmStatic
        fun getAppVersion(): String = appInfo.version.name

        @JvmStatic
        fun getDeviceId(): String = (deviceId as DeviceIdImpl).id

        @JvmStatic
        fun getDeviceModel(): String = (deviceInfo as DeviceInfoImpl).model

        @JvmStatic
        fun getDeviceOs(): String = (deviceInfo as DeviceInfoImpl).os

        @JvmStatic
        fun getLanguage(): String = (languageManager as LanguageManagerImpl).systemLanguage().id
    }

    /**
     * App version name lookups: getOriginal matches RuntimeInfo.getAppVersion, while getFull comes
     * from the segment-aware version source.
     */
    object Version {
        object App {
            @JvmStatic
            fun getCode(): Int = appInfo.version.code

            object Name {
                @JvmStatic
                fun getFull(): String = (appVersionWithSegment as AppVersionWithSegmentImpl).fullVersion()

                @JvmStatic
                fun getOriginal(): String = appInfo.version.name
            }
        }

        /**
         * SDK code and name read from SdkInfoImpl.
         */
        object Sdk {
            @JvmStatic
            fun getCode(): Int = (sdkInfo as SdkInfoImpl).code

            @JvmStatic
            fun getName(): String = (sdkInfo as SdkInfoImpl).name
        }
    }
}
