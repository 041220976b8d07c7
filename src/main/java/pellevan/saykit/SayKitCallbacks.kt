/*
 * Single-method callbacks through which the SDK answers the game; as fun interfaces they take
 * Kotlin lambdas, as the example game passes them.
 */
package pellevan.saykit

fun interface SayKitInitStateChangedCallback {
    fun invoke(state: SayKitInitState)
}

fun interface SayKitRemoteConfigUpdatedCallback {
    fun invoke()
}

fun interface SayKitDeepLinkReceivedCallback {
    fun invoke(uri: String, isDeferred: Boolean)
}

fun interface SayKitNotificationTokenReceivedCallback {
    fun invoke(token: String)
}

fun interface SayKitInterstitialClosedCallback {
    fun invoke()
}

fun interface SayKitRewardedClosedCallback {
    fun invoke(rewarded: Boolean)
}

fun interface SayKitInAppProductCallback {
    fun invoke(paid: Boolean, response: String)
}

fun interface SayKitRequestLiveServerCallback {
    fun invoke(success: Boolean, response: String)
}

fun interface SayKitSupportCallback {
    fun invoke(requestId: String, issueSubmitted: Boolean)
}

/**
 * Its method is onShown rather than invoke as in the others, which matters to any class that
 * implements it.
 */
fun interface SayKitSayCatalogShownCallback {
    fun onShown(placement: String)
}
