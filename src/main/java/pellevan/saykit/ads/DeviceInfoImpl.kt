package pellevan.saykit.ads

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The device's model and Android version. */
class DeviceInfoImpl {
    val model: String = Build.MODEL.orEmpty()

    val os: String = "Android ${Build.VERSION.RELEASE}"
}

/** The device's id: Android's id for this app (Settings.Secure.ANDROID_ID), read once. */
class DeviceIdImpl(context: Context) {
    @SuppressLint("HardwareIds")
    val id: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
}

/** The advertising id from Google Play services, kept in storage; "" while it is unknown, as without Play services. */
class AdvertisingIdImpl(private val context: Context, private val storage: StorageImpl, private val logger: DebugLogger) {
    val id: String
        get() = storage.advertisingId.orEmpty()

    /** The init step: asks Play services for the id in the background, off the main thread as they require. */
    fun load() = ServiceLocator2.coroutineScope.value.launch(Dispatchers.IO) {
        try {
            val id = AdvertisingIdClient.getAdvertisingIdInfo(context).id
            storage.advertisingId = id
            storage.setCachedAdvertisingId(id)
        } catch (e: Exception) {
            logger.log("[AdvertisingId][load] failed", e)
        }
    }
}

/** The device's thermal state by PowerManager's status names; "unknown" before Android 10. */
class PowerTrackerImpl(private val context: Context) {
    val thermalState: String
        get() = if (Build.VERSION.SDK_INT < 29) "unknown" else {
            val status = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).currentThermalStatus
            listOf("none", "light", "moderate", "severe", "critical", "emergency", "shutdown").getOrElse(status) { "unknown" }
        }
}
