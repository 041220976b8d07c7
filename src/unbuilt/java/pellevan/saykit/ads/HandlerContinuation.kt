@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package pellevan.saykit.ads

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation for Handler.handle. Resuming it records the outcome and re-enters handle with this
 * object.
 */
class HandlerContinuation(
    val handler: Handler,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    var state: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit tells the owner's state machine that it is being resumed.
        state = state or Int.MIN_VALUE
        return handler.handle(null, this)
    }
}
