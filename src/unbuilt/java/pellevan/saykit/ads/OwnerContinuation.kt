@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package pellevan.saykit.ads

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation for ConsentManagerImpl.process. Resuming it stores the outcome and re-enters
 * process with this object.
 */
class OwnerContinuation(
    val consentManager: ConsentManagerImpl,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var owner: ConsentManagerImpl? = null
    var result: Result<Any?> = Result.success(null)
    var state: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Holds the value or exception that the resumed call reads.
        this.result = result
        // The sign bit tells the owner's state machine that it is being resumed.
        state = state or Int.MIN_VALUE
        return consentManager.process(this)
    }
}
