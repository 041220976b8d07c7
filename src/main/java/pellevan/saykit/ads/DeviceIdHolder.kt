package pellevan.saykit.ads

import com.google.gson.JsonObject
import pellevan.shared.util.orEmpty

/** An id the game sets. SayKit sets it as set(value), a null value reading as "". */
interface DeviceIdHolder {
    fun getDeviceId(): String

    fun update(value: String)

    fun set(value: String?) = update(value.orEmpty)
}

/** The storage, log and event tracker that ExperimentDeviceIdStore reads: the SDK's own. */
interface ServiceProvider {
    val storage: Any
        get() = ServiceLocator2.storage.value

    val logger: Logger
        get() = ServiceLocator2.logger.value

    val eventTracker: EventTracker
        get() = ServiceLocator2.eventTracker.value
}

/** sk_edid_update: the new id as extra, the old one as extra2. */
fun EventTracker.trackEvent(event: String, newEdid: String?, oldEdid: String?) = trackEvent(event, extra = newEdid, extra2 = oldEdid)

/** An id that the SDK only keeps, in its storage preference: the Firebase user id, the player id. */
internal class IdStore(private val name: String, private val preference: StringPreference, private val logger: Logger) : DeviceIdHolder {
    override fun getDeviceId(): String = preference.value.orEmpty

    override fun update(value: String) {
        logger.log("[$name][update] value=$value")
        if (value != preference.value) preference.setValue(value)
    }
}

/** The ids the game set, on each event. */
internal fun JsonObject.addIds(storage: StorageImpl) {
    mapOf(
        "experiment_device_id" to storage.experimentDeviceId,
        "firebase_uid" to storage.firebaseUidPref.value,
        "player_id" to storage.playerIdPref.value,
    ).forEach { (name, id) -> if (!id.isNullOrEmpty()) addProperty(name, id) }
}
