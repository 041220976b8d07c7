/*
 * Measures time elapsed since construction with elapsedRealtime, a monotonic clock that keeps
 * counting through deep sleep.
 */
package pellevan.shared.platform

import android.os.SystemClock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/** Monotonic time since this clock was created. */
class CurrentDuration {
    private val start = SystemClock.elapsedRealtime()

    @get:JvmName("getValue")
    val value: Duration
        get() = (SystemClock.elapsedRealtime() - start).milliseconds
}
