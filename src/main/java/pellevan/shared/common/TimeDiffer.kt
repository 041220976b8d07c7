package pellevan.shared.common

import pellevan.shared.platform.CurrentDuration
import kotlin.time.Duration

/** Time elapsed since a point of a CurrentDuration clock. */
class TimeDiffer(private val currentDuration: CurrentDuration) {
    @JvmName("getDiff")
    fun getDiff(start: Duration): Duration = currentDuration.value - start
}
