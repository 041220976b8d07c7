@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package pellevan.saykit.ads

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation for ConfigApi.fetch. Resuming it stores the outcome and re-enters fetch with this
 * object.
 */
class ProcessorContinuation(
    val processor: ConfigApi,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var owner: ConfigApi? = null
    var result: Result<Any?> = Result.success(null)
    var state: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit tells the owner's state machine that it is being resumed.
        state = state or Int.MIN_VALUE
        // The request argument is null because the call continues from this object's saved state.
        return processor.fetch(null as Request?, this)
    }
}
