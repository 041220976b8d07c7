/*
 * Keeps the experiment device id in memory, seeded from storage. A changed value is written back
 * to storage and tracked as an update event carrying the old and new ids.
 */
package pellevan.saykit.ads

internal class ExperimentDeviceIdStore(
    parent: AppComponent
) : DeviceIdHolder,
    ServiceProvider {

    private var deviceId = (storage as StorageImpl).experimentDeviceId

    override fun getDeviceId(): String = deviceId

    override fun update(value: String) {
        logger.log("[ExperimentDeviceId][update] value=$value")
        val oldValue = deviceId
        // Repeating the current value returns early, so it causes no storage write and no event.
        if (value == oldValue) return

        deviceId = value

        (storage as StorageImpl).experimentDeviceId = value

        eventTracker.trackEvent(
            event = "sk_edid_update",
            newEdid = value,
            oldEdid = oldValue
        )
    }
}
