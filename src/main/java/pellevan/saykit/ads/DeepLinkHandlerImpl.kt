package pellevan.saykit.ads

import android.net.Uri
import pellevan.saykit.SayKitDeepLinkReceivedCallback

/** Where a deep link comes from: Direct is one the game hands to SayKit.handleDeepLink. */
enum class RequestSource {
    Direct,
}

/** Hands each deep link to the game's callback, with whether it came before init was Done. */
class DeepLinkHandlerImpl(private val logger: DebugLogger) {
    @Volatile
    var receivedCallback: SayKitDeepLinkReceivedCallback? = null

    fun handle(uri: Uri, source: RequestSource, isDeferred: Boolean) {
        logger.log("[DeepLinkHandler][handle] uri=$uri source=$source isDeferred=$isDeferred")
        receivedCallback?.invoke(uri.toString(), isDeferred)
    }
}
