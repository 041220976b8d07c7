package pellevan.saykit.ads

import pellevan.shared.platform.CurrentDuration
import kotlin.time.Duration

/** Time since the SDK started, which the first attach marks by creating this timer. */
class LoadTimerImpl(private val currentDuration: CurrentDuration) {
    private val start = currentDuration.value

    fun elapsed(): Duration = currentDuration.value - start
}
