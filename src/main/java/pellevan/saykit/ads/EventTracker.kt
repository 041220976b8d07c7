package pellevan.saykit.ads

import com.google.gson.JsonObject

/**
 * Tracks the SDK's analytics events: each event gets its values and the time, and goes to the
 * events server through the sender.
 */
class EventTracker(private val sender: EventSender, private val logger: DebugLogger) {
    fun track(
        name: String,
        fillUrl: Boolean = false,
        isForeground: Boolean = false,
        message: String? = null,
        data: String? = null,
        details: String? = null,
        param1: Int = 0,
        param2: Int = 0,
        param3: Int = 0,
        param4: Int = 0,
        extra: String? = null,
        extra2: String? = null,
        tag: String? = null,
    ) = trackEvent(
        name, param1.toLong(), param2.toLong(), param3.toLong(), param4.toLong(), extra, extra2, tag,
        fillUrl, isForeground, message, data, details,
    )

    fun trackEvent(
        name: String?,
        param1: Long = 0,
        param2: Long = 0,
        param3: Long = 0,
        param4: Long = 0,
        extra: String? = null,
        extra2: String? = null,
        tag: String? = null,
        fillUrl: Boolean = false,
        isForeground: Boolean = false,
        message: String? = null,
        data: String? = null,
        details: String? = null,
    ) {
        val event = JsonObject().apply {
            addProperty("name", name.orEmpty())
            addProperty("time", System.currentTimeMillis())
            addProperty("param1", param1)
            addProperty("param2", param2)
            addProperty("param3", param3)
            addProperty("param4", param4)
            extra?.let { addProperty("extra", it) }
            extra2?.let { addProperty("extra2", it) }
            tag?.let { addProperty("tag", it) }
            if (fillUrl) addProperty("fill_url", true)
            if (isForeground) addProperty("foreground", true)
            message?.let { addProperty("message", it) }
            data?.let { addProperty("data", it) }
            details?.let { addProperty("details", it) }
            addContext()
        }
        logger.log("[EventTracker][track] $event")
        sender.send(event.toString())
    }

    /** The context that every event tracked after the first attach carries: the current level, the session, the ids and the game context. */
    private fun JsonObject.addContext() {
        // Before the first attach the storage can't be read: such an event goes without it.
        if (!ServiceLocator2.hasApplication) return
        val storage = ServiceLocator2.storage.value as StorageImpl
        addProperty("level", storage.currentLevel)
        addProperty("session_id", (ServiceLocator2.sessionHolder.value as SessionHolderImpl).sessionId())
        addProperty("device_id", (ServiceLocator2.deviceIdHolder.value as DeviceIdHolderImpl).deviceId)
        storage.gameContext?.let { addProperty("game_context", it) }
        addIds(storage)
    }
}
