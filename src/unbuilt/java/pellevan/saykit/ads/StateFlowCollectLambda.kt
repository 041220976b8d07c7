/*
 * Waits until the owner's flow holds a state other than Running, then tracks the tag once with the
 * stored message and details.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.flow.first

class StateFlowCollectLambda (
    private val owner: StateHolder,
    private val tag: String,
    private val message: String,
    private val details: String,
) {
    suspend operator fun invoke() {
        owner.flow.first { it !is State.Running }
        owner.dependencies.analytics.track(tag, message = message, details = details)
    }
}
