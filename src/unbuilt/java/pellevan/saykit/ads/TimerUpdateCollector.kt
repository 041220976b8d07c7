/*
 * A flow collector that passes each emitted Boolean straight to the banner state's updateTimer.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.flow.FlowCollector

internal class TimerUpdateCollector(
    private val timerController: AdBannerState,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        timerController.updateTimer(value)
    }
}
