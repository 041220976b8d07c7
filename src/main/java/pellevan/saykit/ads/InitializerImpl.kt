/*
 * Runs the SDK's init sequence at most once, under a mutex, and reports each state change to the
 * game's callback. initIfNeeded moves from NotStarted to InProgress, installs the game's config,
 * points the event sender at the server, loads the remote config, starts the services' steps and
 * ends at Done.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrl
import pellevan.saykit.SayKitConfig
import pellevan.saykit.SayKitInitState
import pellevan.saykit.SayKitInitStateChangedCallback
import kotlin.time.Duration

/** Runs the SDK's init once: the game's config, then the remote config, then the services' own steps. */
class InitializerImpl(private val logger: DebugLogger) {
    @Volatile
    var state: SayKitInitState = SayKitInitState.NotStarted
        private set

    @Volatile
    var stateChangedCallback: SayKitInitStateChangedCallback? = null

    private val mutex = Mutex()

    suspend fun initIfNeeded(config: SayKitConfig, environmentParams: String?, startTime: Duration) = mutex.withLock {
        // Later calls, including ones that waited on the mutex while the first ran, see InProgress
        // or Done and return without redoing any step.
        if (state != SayKitInitState.NotStarted) return@withLock
        logger.log("[Initializer][init] environmentParams=$environmentParams startTime=$startTime")
        setState(SayKitInitState.InProgress)
        ServiceLocator2.localConfig.value.config = config
        // Completing the sender's endpoint releases the events queued before init.
        ServiceLocator2.eventSender.value.start("${SdkConfig.serverUrl()}/events".toHttpUrl())
        SdkConfig.load()
        ServiceLocator2.coroutineScope.value.launch { (ServiceLocator2.sayCatalogueManager.value as SayCatalogueManager).initialize() }
        (ServiceLocator2.localizationHolder.value as LocalizationImpl).load()
        (ServiceLocator2.advertisingId.value as AdvertisingIdImpl).load()
        AttributionRepository.start()
        ServiceLocator2.consentManager.value.showPopupIfNeeded()
        ServiceLocator2.coroutineScope.value.launch { (ServiceLocator2.adManager.value as AdManagerImpl).initIfNeeded() }
        // Done marks the steps as started, not finished: the catalogue and ad init run in launched
        // coroutines.
        setState(SayKitInitState.Done)
    }

    private fun setState(newState: SayKitInitState) {
        state = newState
        try {
            // A throwing callback is logged and swallowed, so it cannot stop init halfway or leave
            // the state unset.
            stateChangedCallback?.invoke(newState)
        } catch (t: Throwable) {
            logger.log("[Initializer][stateChangedCallback] state=$newState", t)
        }
    }
}
