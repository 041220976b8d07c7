/*
 * Carries a result, a state number and nullable fields typed for the loader's call. invokeSuspend
 * stores the resumed result, sets the sign bit and calls InterstitialLoader.initIfNeeded again,
 * passing this object and null for every other argument, then returns whatever that call returns.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package pellevan.saykit.ads

import com.applovin.sdk.AppLovinSdk
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ContinuationState(
    val loader: InterstitialLoader,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var owner: InterstitialLoader? = null
    var placement: String? = null
    var params: Any? = null
    var type: String? = null
    var source: String? = null
    var url: String? = null
    var sdk: AppLovinSdk? = null
    var result: Result<Any?> = Result.success(null)
    var state: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit tells the owner's state machine that it is being resumed.
        state = state or Int.MIN_VALUE
        return loader.initIfNeeded(null, null, null, null, null, this)
    }
}
