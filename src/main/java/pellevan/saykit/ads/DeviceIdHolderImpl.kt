package pellevan.saykit.ads

import android.content.SharedPreferences
import java.util.UUID

/** The install's device id: made once and kept in the SDK's preferences. */
class DeviceIdHolderImpl(preferences: SharedPreferences) {
    val deviceId: String = synchronized(DeviceIdHolderImpl::class.java) {
        preferences.getString(KEY, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY, it).apply()
        }
    }

    private companion object {
        const val KEY = "SAYKIT_DEVICE_ID"
    }
}
