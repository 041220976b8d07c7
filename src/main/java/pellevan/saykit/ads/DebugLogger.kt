package pellevan.saykit.ads

import android.util.Log

/** The SDK's log. */
interface Logger {
    fun log(message: String)

    fun log(message: String, throwable: Throwable)
}

/** Writes the SDK's log lines to logcat under the tag SayKit while logs are enabled. */
class DebugLogger : Logger {
    @Volatile
    var enabled = true

    override fun log(message: String) {
        if (enabled) Log.d(TAG, message)
    }

    override fun log(message: String, throwable: Throwable) {
        if (enabled) Log.d(TAG, message, throwable)
    }

    fun warn(message: String) {
        if (enabled) Log.w(TAG, message)
    }

    private companion object {
        const val TAG = "SayKit"
    }
}
