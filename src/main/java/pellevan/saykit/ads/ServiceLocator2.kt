/*
 * The SDK's object graph is built lazily. Each service is a Lazy whose initializer reads the
 * values of the others it needs, so the first read of any one creates the chain beneath it. Many
 * are typed Lazy<Any> and cast back to their concrete class where used. Services whose
 * initializers touch application throw until it is set. The AppComponent overrides hand these same
 * instances to code that takes the interface.
 */
package pellevan.saykit.ads

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import pellevan.shared.common.AppInfo
import pellevan.shared.platform.CurrentDuration

/**
 * Holds the SDK's services, each created on first use. SayKit.attachActivity sets application and
 * then runs onStarted once.
 */
object ServiceLocator2 : AppComponent {
    @Volatile
    var isStartPending = true

    /**
     * Any initializer that reads this throws while it is unset; hasApplication lets callers check
     * first.
     */
    lateinit var application: Application

    val hasApplication: Boolean
        get() = ::application.isInitialized

    @JvmField
    val logger: Lazy<DebugLogger> = lazy { DebugLogger() }

    @JvmField
    val gsonLazy: Lazy<Gson> = lazy { Gson() }

    val coroutineContexts: Lazy<DispatcherProvider> = lazy { CoroutineContextsImpl() }

    /** The logic scope: one thread, and a failure of one job neither cancels the others nor is lost. */
    val coroutineScope: Lazy<CoroutineScope> = lazy {
        CoroutineScope(
            SupervisorJob() + (coroutineContexts.value as CoroutineContextsImpl).logic.value +
                CoroutineExceptionHandler { _, t -> logger.value.log("[ServiceLocator][coroutineScope] failed", t) },
        )
    }

    /**
     * One clock is shared by the load timer, the playing timer and getCurrentDuration, so their
     * times are comparable.
     */
    val startupDuration: Lazy<CurrentDuration> = lazy { CurrentDuration() }

    /**
     * The "saykit" file holds premium, the device id and the session; analytics use their own
     * file.
     */
    val preferences: Lazy<SharedPreferences> = lazy { application.getSharedPreferences("saykit", Context.MODE_PRIVATE) }

    private val analyticsPreferences = lazy { application.getSharedPreferences("saykit_analytics", Context.MODE_PRIVATE) }

    private val legacyStorage by lazy { LegacyStorageImpl() }

    /**
     * StorageImpl receives this locator itself; later services cast storage.value back to
     * StorageImpl, and getContextSource casts it to ContextSource.
     */
    val storage: Lazy<Any> = lazy { StorageImpl(this) }

    val appInfo: Lazy<AppInfo> = lazy { AppInfo(application) }

    val appLifecycle: Lazy<AppLifecycle> = lazy { AppLifecycleImpl(application) }

    /**
     * This one ActivityEventLoggerImpl is shared by the rate-app state, the subscription opener's
     * browser launcher and the support page.
     */
    val eventLogger: Lazy<Any> = lazy { ActivityEventLoggerImpl(logger.value) }

    val loadTimer: Lazy<Any> = lazy { LoadTimerImpl(startupDuration.value) }

    val initializer: Lazy<InitializerImpl> = lazy { InitializerImpl(logger.value) }

    val localConfig: Lazy<SayKitConfigHolder> = lazy { SayKitConfigHolder() }

    val deviceIdHolder: Lazy<Any> = lazy { DeviceIdHolderImpl(preferences.value) }

    val directory: Lazy<Any> = lazy { DirectoryImpl(this) }

    private val storageDirectories by lazy { AndroidStorageDirectories(application) }

    /**
     * The OkHttpClient is paired with the shared Gson, and httpClient exposes it only within the
     * module.
     */
    private val http: Lazy<HttpClient> = lazy { HttpClient(OkHttpClient(), gsonLazy.value) }

    internal fun httpClient(): HttpClient = http.value

    val eventSender: Lazy<EventSender> = lazy { EventSender(coroutineScope.value, logger.value) }

    /**
     * Creating eventTracker creates eventSender, and with it coroutineScope.
     */
    val eventTracker: Lazy<EventTracker> = lazy { EventTracker(eventSender.value, logger.value) }

    val rateAppState: Lazy<Any> = lazy {
        // ReviewManagerFactory.create takes application, so this must not be read before it is
        // set.
        RateAppImpl(
            RateAppImpl.Dependencies(
                eventTracker.value, coroutineScope.value, com.google.android.play.core.review.ReviewManagerFactory.create(application),
                eventLogger.value as ActivityEventLoggerImpl, (coroutineContexts.value as CoroutineContextsImpl).main.value, logger.value,
            ),
        )
    }

    val premiumManager: Lazy<PremiumManager> = lazy { PremiumManagerImpl(preferences.value, logger.value) }

    val googlePlaySubscriptions: Lazy<SubscriptionOpener> = lazy {
        SubscriptionOpener(object : AppDependencies2 {
            // It is built once, when the anonymous AppDependencies2 is created inside the lazy
            // initializer.
            private val urlOpener = BrowserLauncher(ServiceLocator2.eventLogger.value as ActivityEventLoggerImpl, ServiceLocator2.logger.value)

            override fun getUrlOpener(): UrlOpener = urlOpener

            override fun getLogger(): Logger = ServiceLocator2.logger.value

            override fun getAppInfo(): AppInfo = ServiceLocator2.appInfo.value
        })
    }

    val purchaseChecker: Lazy<PurchaseChecker> = lazy { PurchaseChecker(eventTracker.value, logger.value) }

    val liveRequestsManager: Lazy<LiveRequestsManager> = lazy { LiveRequestsManager(logger.value) }

    val supportPageHolder: Lazy<Any> = lazy {
        SupportPageImpl(
            SupportPageImpl.Dependencies(
                coroutineScope.value, logger.value, coroutineContexts.value as CoroutineContextsImpl, eventLogger.value as ActivityEventLoggerImpl,
            ),
        )
    }

    /**
     * AdsComponentImpl is given this locator and takes its services from it.
     */
    val sayCatalogueManager: Lazy<CatalogueApi> = lazy { SayCatalogueManager(AdsComponentImpl(this)) }

    /** Created at the first attach: it becomes the handler of uncaught exceptions. */
    val crashReporter: Lazy<Any> = lazy {
        // apply runs subscribeCrashHandler inside the initializer, so later reads return the same
        // reporter without subscribing again.
        CrashReporterImpl(logger.value, eventTracker.value, FirebaseCrashlytics.getInstance(), ExceptionHandlerRegistry())
            .apply { subscribeCrashHandler() }
    }

    @JvmField
    val firebaseLazy: Lazy<Any> = lazy { FirebaseProviderImpl(application) }

    /**
     * This is the same Lazy object as firebaseLazy, so either name creates only one provider.
     */
    val firebaseProvider: Lazy<Any> = firebaseLazy

    /** Creating it initializes the Facebook SDK. */
    @JvmField
    val facebookLazy: Lazy<Any> = lazy {
        // ContextHolder2 gets a lambda, so application is read when the holder asks for it rather
        // than here.
        val state = ContextHolder2 { application }
        FacebookEvents(object : FacebookDependencies {
            override fun getFacebookState() = state

            override fun getContext(): Context = application
        })
    }

    val deepLinkHandler: Lazy<Any> = lazy { DeepLinkHandlerImpl(logger.value) }

    val sessionHolder: Lazy<Any> = lazy { SessionHolderImpl(SessionStore { preferences.value }) }

    /**
     * Creating it launches the collection of isForeground on the main context, which is what
     * starts counting playing time.
     */
    val playingTimer: Lazy<Any> = lazy {
        PlayingTimerImpl(
            storage.value as StorageImpl, startupDuration.value, (appLifecycle.value as AppLifecycleImpl).isForeground,
            coroutineScope.value, (coroutineContexts.value as CoroutineContextsImpl).main.value,
        )
    }

    val jsonSerializer: Lazy<Any> = lazy { JsonSerializer { gsonLazy.value } }

    /**
     * It shares the StorageImpl and PlayingTimerImpl instances, so level, stage and extra
     * durations are measured against the same stored total.
     */
    private val levelTimer = lazy { LevelTimer(LevelTimer.Dependencies(storage.value as StorageImpl, playingTimer.value as PlayingTimerImpl)) }

    val eventSink: Lazy<Any> = lazy {
        GameEventSinkImpl(GameEventSinkImpl.Dependencies(levelTimer.value, eventTracker.value, jsonSerializer.value as JsonSerializer))
    }

    val amountsSource: Lazy<Any> = lazy { AmountsSourceImpl(storage.value as StorageImpl, eventTracker.value) }

    val gameContextStore: Lazy<Any> = lazy { GameContextStoreImpl(storage.value as StorageImpl) }

    val memoryInfo: Lazy<Any> = lazy { MemoryInfoImpl(application) }

    val memoryTracker: Lazy<MemoryTracker> = lazy { MemoryTracker(memoryInfo.value as MemoryInfoImpl, eventTracker.value) }
    val languageManager: Lazy<Any> = lazy { LanguageManagerImpl(storage.value as StorageImpl, application) }

    val localizationHolder: Lazy<Any> = lazy {
        LocalizationImpl(languageManager.value as LanguageManagerImpl, (directory.value as DirectoryImpl).cacheDir)
    }

    val privacyPolicy: Lazy<Any> = lazy { PrivacyPolicyImpl(PrivacyPolicyImpl.Dependencies(languageManager.value)) }

    val deviceId: Lazy<Any> = lazy { DeviceIdImpl(application) }

    val advertisingId: Lazy<Any> = lazy { AdvertisingIdImpl(application, storage.value as StorageImpl, logger.value) }

    val deviceInfo: Lazy<Any> = lazy { DeviceInfoImpl() }

    val appVersionWithSegment: Lazy<Any> = lazy { AppVersionWithSegmentImpl(appInfo.value) }

    val sdkInfo: Lazy<Any> = lazy { SdkInfoImpl() }

    val powerTracker: Lazy<Any> = lazy { PowerTrackerImpl(application) }

    val experimentDeviceId: Lazy<DeviceIdHolder> = lazy { ExperimentDeviceIdStore(this) }

    /**
     * Both IdStores wrap a preference that StorageImpl holds, so reading either creates storage
     * first.
     */
    val firebaseUID: Lazy<DeviceIdHolder> = lazy { IdStore("FirebaseUID", (storage.value as StorageImpl).firebaseUidPref, logger.value) }

    val consentManager: Lazy<ConsentManagerImpl> = lazy { ConsentManagerImpl(this) }

    val playerId: Lazy<DeviceIdHolder> = lazy { IdStore("PlayerId", (storage.value as StorageImpl).playerIdPref, logger.value) }

    val adManager: Lazy<AdManager> = lazy { AdManagerImpl(this) }

    override fun getStorageDirectories(): StorageDirectories = storageDirectories

    override fun getSharedPreferences(): SharedPreferences = preferences.value

    override fun getLegacyStorage(): LegacyStorage = legacyStorage

    override fun getAnalyticsPreferences(): SharedPreferences = analyticsPreferences.value

    override fun getLogger(): Logger = logger.value

    override fun getCurrentDuration(): CurrentDuration = startupDuration.value

    override fun getContextSource(): ContextSource = storage.value as ContextSource

    /** Runs on the logic scope after the first attach. */
    suspend fun onStarted() {
        // Reading loadTimer here creates it if nothing has yet.
        logger.value.log("[ServiceLocator][onStarted] loadTime=${(loadTimer.value as LoadTimerImpl).elapsed()}")
        // The Facebook SDK needs the game's app id and client token; without them its calls go on reporting em_error.
        try {
            // Reading the value runs the initializer; if it throws, initialized is left unset and
            // a later read of facebookLazy tries again.
            facebookLazy.value
            FacebookTracker.initialized = true
        } catch (t: Throwable) {
            logger.value.log("[ServiceLocator][onStarted] Facebook SDK not initialized", t)
        }
        // This is read only for its side effect, starting the foreground collection so playing
        // time counts from start-up.
        playingTimer.value
    }
}
