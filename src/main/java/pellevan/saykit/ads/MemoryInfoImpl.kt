package pellevan.saykit.ads

import android.app.ActivityManager
import android.content.Context

/** The device's memory, in megabytes, as the system reports it. */
class MemoryInfoImpl(private val context: Context) {
    fun freeMemory(): Int = (info().availMem / MEGABYTE).toInt()

    fun totalMemory(): Int = (info().totalMem / MEGABYTE).toInt()

    private fun info() = ActivityManager.MemoryInfo().also {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
    }

    private companion object {
        const val MEGABYTE = 1024L * 1024L
    }
}

/** Sends the device's free and total memory (megabytes) as an available_memory event. */
class MemoryTracker(private val memoryInfo: MemoryInfoImpl, private val tracker: EventTracker) {
    fun trackAvailableMemory() {
        tracker.trackEvent("available_memory", memoryInfo.freeMemory().toLong(), memoryInfo.totalMemory().toLong())
    }
}
