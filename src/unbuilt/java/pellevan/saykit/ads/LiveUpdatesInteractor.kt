/*
 * Turns server-sent live-update settings into typed events on one shared flow, and forwards
 * purchase events reported by the server to analytics trackers. Timer, ad and session configs
 * arrive through separate suspend calls. Values that pass the checks are emitted in call order to
 * collectors of `eventSinkFlow`. The `enabled`, `timer` and `hashes` fields persist between calls.
 * `hashes` makes `trackEvents` handle each event id once, and `refreshFromServer` replaces `timer`
 * and `hashes`, which `fetchServerAds` sends on the next request.
 */
package pellevan.saykit.ads

import android.os.Bundle
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex

class LiveUpdatesInteractor(
    private val services: AppComponent,
) : InteractorDeps,
    InteractorServices by services {
    /**
     * A default MutableSharedFlow has no replay and no buffer, so emit suspends until every
     * current collector takes the value, and a value emitted with no collectors is lost.
     */
    private val events = MutableSharedFlow<Any>()

    internal val mutex = Mutex()

    /** Whether the timer is enabled */
    internal var enabled: Boolean = true

    /** Live updates timer interval. */
    internal var timer: Duration = 15.seconds

    /** Hashes of already processed tasks. */
    internal var hashes: List<String> = listOf()

    // Cached in-memory state for server ads group.
    private var serverAdGroups: List<Int>? = null

    /**
     * Returns the same flow as `events`, so emissions through either name reach the same
     * collectors, and outside callers can emit into it too.
     */
    val eventSinkFlow: MutableSharedFlow<Any>
        get() = events

    init {
        logHolder.v("[LiveUpdates][Interactor] enabled=$enabled, timer=$timer, hashes=$hashes")
    }

    /**
     * A null config changes no state and emits nothing.
     */
    suspend fun applyConfig(timerConfig: TaskOuterClass.Timer?) {
        timerConfig?.also { config ->
            emitTimerConfig(config)
        }
    }

    private suspend fun emitTimerConfig(timerConfig: TaskOuterClass.Timer) {
        // Both fields are overwritten before the emit, so later `emitTimer` and `fetchServerAds`
        // calls use these values.
        enabled = timerConfig.enabled.value
        timer = timerConfig.timer.value
        logHolder.v("[LiveUpdates][Interactor][config] enabled=$enabled, timer=$timer")

        // For example, enabled=false with 15s gives ZERO, enabled=true with -5s gives ZERO, and
        // enabled=true with 30s gives 30s.
        val effectiveTimer = when {
            !enabled || timer <= Duration.ZERO -> Duration.ZERO
            else -> timer
        }
        events.emit(LiveUpdateTimer(effectiveTimer))
    }

    /**
     * When the config is null, `hashes` and `timer` keep their values. Otherwise `hashes` is
     * replaced whole, so ids added by `trackEvents` stay only if the server lists them; `enabled`
     * is never touched here.
     */
    suspend fun refreshFromServer() {
        val config = services.httpClient.fetchConfig()
        if (config != null) {
            hashes = config.hashes
            timer = config.settings.timer.value
        }
    }

    suspend fun fetchServerAds() {
        val request = AdsFetchRequest(
            AdsFetchRequest.AdsFetchSettings(TimerValue(timer)),
            hashes
        )
        services.httpClient.fetchAds(request)
    }

    /**
     * An id already in `hashes` skips only that element; each handled id is appended at the end,
     * so a repeated id later in the same list is skipped too.
     */
    fun trackEvents(purchaseEvents: List<TaskOuterClass.PurchaseEvent>) {
        purchaseEvents.forEach { event: TaskOuterClass.PurchaseEvent ->
            if (hashes.contains(event.id)) return@forEach

            // Throws ClassCastException unless `tracker` is an EventTrackerImpl.
            val eventTracker = tracker as EventTrackerImpl
            eventTracker.trackPurchase(event)
            // Branch order matters: "meta_purchase" is checked before the empty-name guard, so
            // purchase values are tracked even when the name is empty. Other types with an empty
            // name, and unknown types, log nothing.
            when {
                event.type == "meta_purchase" -> {
                    // A positive float `value` wins, and `intValue` is used only when `value` is 0
                    // or less; for example value=0 with intValue=3 tracks 3.0.
                    if (event.value > 0f) {
                        eventTracker.trackValue(event.value.toDouble())
                    } else if (event.intValue > 0) {
                        eventTracker.trackValue(event.intValue.toDouble())
                    }
                }

                // Every other type needs an event name.
                event.name.isEmpty() -> {}

                event.type == "fire_event" -> {
                    if (event.value > 0f) {
                        // The bundle stores "value" as a Float here.
                        val params = mapOf("value" to event.value)
                        (eventTracker.components.firebase as FirebaseTracker).firebaseAnalytics
                            .logEvent(event.name, params.toBundle())
                    } else if (event.intValue > 0) {
                        // Here "value" is stored as an Int, so the parameter type depends on which
                        // field was positive.
                        val params = mapOf("value" to event.intValue)
                        (eventTracker.components.firebase as FirebaseTracker).firebaseAnalytics
                            .logEvent(event.name, params.toBundle())
                    } else {
                        (eventTracker.components.firebase as FirebaseTracker).firebaseAnalytics
                            .logEvent(event.name, null)
                    }
                }

                event.type == "fire_event_usd" -> {
                    if (event.value > 0f) {
                        // The currency is always "USD" in this branch, whichever field supplies
                        // the value.
                        val params = mapOf("value" to event.value, "currency" to "USD")
                        (eventTracker.components.firebase as FirebaseTracker).firebaseAnalytics
                            .logEvent(event.name, params.toBundle())
                    } else if (event.intValue > 0) {
                        val params = mapOf("value" to event.intValue, "currency" to "USD")
                        (eventTracker.components.firebase as FirebaseTracker).firebaseAnalytics
                            .logEvent(event.name, params.toBundle())
                    } else {
                        (eventTracker.components.firebase as FirebaseTracker).firebaseAnalytics
                            .logEvent(event.name, null)
                    }
                }

                event.type == "meta_event" -> {
                    if (event.value > 0f) {
                        // Values go to the facebook component directly with null parameters,
                        // unlike "meta_event_usd", which goes through `trackEvent`.
                        eventTracker.components.facebook.logValueEvent(event.name, event.value.toDouble(), null)
                    } else if (event.intValue > 0) {
                        eventTracker.components.facebook.logValueEvent(event.name, event.intValue.toDouble(), null)
                    } else {
                        eventTracker.components.facebook.logEvent(null, event.name)
                    }
                }

                event.type == "meta_event_usd" -> {
                    if (event.value > 0f) {
                        eventTracker.trackEvent(event.name, event.value.toDouble())
                    } else if (event.intValue > 0) {
                        eventTracker.trackEvent(event.name, event.intValue.toDouble())
                    } else {
                        eventTracker.components.facebook.logEvent(null, event.name)
                    }
                }
            }
            // The id is recorded even when nothing was logged, so empty-name and unknown-type
            // events are not handled again.
            hashes = hashes.plus(event.id)
        }
    }

    /**
     * Re-emits the current timer with the same clamp, without changing any state.
     */
    suspend fun emitTimer() {
        // Same clamp as emitTimerConfig.
        val item = LiveUpdateTimer(
            if (!enabled || timer <= Duration.ZERO) Duration.ZERO else timer,
        )
        eventSinkFlow.emit(item)
    }

    /**
     * Emission order is fixed: the three validators run first, then ServerAdsEvent, then
     * ValueChangedEvent, then PlacementEvent.
     */
    suspend fun emitAllConfig(message: TaskOuterClass.AdConfig?) {
        message?.let { task ->
            handleServerAdsGroup(task)
            handleInterstitialReward(task)
            handleBannerFloor(task)
        }

        if (message != null) {
            val serverAdsLimit = message.serverAdsLimit
            val serverAdsInterval = message.serverAdsInterval
            val serverAdsRatio = message.serverAdsRatio
            val serverAdsPeriod = message.serverAdsPeriod

            // Sent when at least one of the four fields is set; the unset ones pass through as
            // null.
            if (serverAdsLimit != null ||
                serverAdsInterval != null ||
                serverAdsRatio != null ||
                serverAdsPeriod != null
            ) {
                events.emit(
                    ServerAdsEvent(
                        serverAdsLimit,
                        serverAdsInterval,
                        serverAdsRatio,
                        serverAdsPeriod,
                    )
                )
            }
        }

        // Emitted on every call, carrying null when the message is null.
        eventSinkFlow.emit(ValueChangedEvent(message?.timerValue))

        // Set lists, or a set name or limit, trigger this event; empty lists on their own do not.
        if (
            message != null && (
                message.placementName != null ||
                    message.placementLimit != null ||
                    !message.placements.isNullOrEmpty() || !message.placementFilters.isNullOrEmpty()
                )
        ) {
            events.emit(
                PlacementEvent(
                    message.placementName,
                    message.placementLimit,
                    message.placements,
                    message.placementFilters,
                )
            )
        }
    }

    suspend fun emitSessionConfig(message: TaskOuterClass.SessionConfig?) {
        // A null message emits nothing.
        if (message != null) {
            eventSinkFlow.emit(
                SessionConfigEvent(
                    message.sessionTimeout,
                    message.sessionInterval,
                    message.sessionLimit,
                    message.sessionName,
                    message.sessionEnabled,
                    message.sessionFlag,
                )
            )
        }
    }

    private suspend fun handleServerAdsGroup(message: TaskOuterClass.AdConfig) {
        // A missing group ends only this handler; `emitAllConfig` still runs the other handlers.
        val groups = message.serverAdsGroup ?: return
        // Four timers, each either non-negative or all of them set to -1.
        val timers = groups.takeIf {
            // For example, [-1,-1,-1,-1] and [0,5,10,0] pass, while [-1,5,0,0] and any list whose
            // size is not 4 are rejected.
            it.size == 4 &&
                (it.all { value -> value == -1 } || it.none { value -> value < 0 })
        }
        if (timers != null) {
            // `extra2` logs the previously accepted groups, which are null on the first call,
            // before they are overwritten.
            analytics.logSdkEvent(
                "sk_server_ads_group",
                extra = timers.joinToString(","),
                extra2 = serverAdGroups?.joinToString(","),
            )
            serverAdGroups = timers

            // The event carries the message's group fields, not the accepted timers list.
            eventSinkFlow.emit(
                ServerAdsGroupEvent(
                    message.groupId,
                    message.groupType,
                    message.groupLimit,
                    message.groupTimeout,
                )
            )
        } else {
            val text = "[LiveUpdates][Interactor][adConfig] timers=${groups.joinToString(",")}"
            logHolder.w(text)
            analytics.logSdkEvent("sk_warning", extra = text)
        }
    }

    private suspend fun handleInterstitialReward(message: TaskOuterClass.AdConfig) {
        message.interstitialRewardReplace?.let { rewardReplace ->
            val replace = rewardReplace.takeIf { it < 2 && it >= 0 }
            if (replace != null) {
                eventSinkFlow.emit(InterstitialRewardReplace(replace.toAdFormatType()))
            } else {
                val text = "[LiveUpdates][Interactor][adConfig] Invalid value interstitial_reward_replace=$rewardReplace"
                logHolder.e(text)
                analytics.logSdkEvent("sk_exception", extra = text)
            }
        }
    }

    private suspend fun handleBannerFloor(message: TaskOuterClass.AdConfig) {
        message.bannerFloorCoef?.let { coef ->
            if (coef <= 0f) {
                val text = "[LiveUpdates][Interactor][adConfig] banner_floor_coef=$coef"
                logHolder.w(text)
                analytics.logSdkEvent("sk_warning", extra = text)
            } else {
                eventSinkFlow.emit(BannerFloorCoefficient(coef))
            }
        }
    }
}

/**
 * Values are stored by runtime type: Float, Int and String keep their type, and any other type,
 * such as Double, is stored as a null string under its key.
 */
private fun Map<String, Any>.toBundle(): Bundle =
    Bundle().apply {
        forEach { (key, value) ->
            when (value) {
                is Float -> {
                    putFloat(key, value)
                }

                is Int -> {
                    putInt(key, value)
                }

                is String -> {
                    putString(key, value)
                }

                else -> {
                    putString(key, null)
                }
            }
        }
    }
