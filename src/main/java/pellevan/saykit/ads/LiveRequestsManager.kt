/*
 * Posts a named request's JSON to the live endpoint, then passes the callback true with the
 * response body, or false with the error message.
 */
package pellevan.saykit.ads

import okhttp3.HttpUrl.Companion.toHttpUrl
import pellevan.saykit.SayKitRequestLiveServerCallback
import kotlin.time.Duration.Companion.seconds

/** Sends the game's named requests to the SDK's live server and hands its answer to the callback. */
class LiveRequestsManager(private val logger: DebugLogger) {
    suspend fun request(name: String?, json: String?, callback: SayKitRequestLiveServerCallback?) {
        logger.log("[LiveRequestsManager][request] name=$name json=$json")
        // The name travels as a query parameter; a null name is sent empty, and a null json is
        // sent as {}.
        val url = "${SdkConfig.serverUrl()}/live".toHttpUrl().newBuilder().addQueryParameter("name", name.orEmpty()).build()
        when (val result = ServiceLocator2.httpClient().post(url, json ?: "{}", 15.seconds)) {
            is ApiResult.Success -> callback?.invoke(true, result.value.raw)
            is ApiResult.Failure -> {
                logger.log("[LiveRequestsManager][request] failed name=$name", result.error)
                // A Failure whose error has no message reports an empty string.
                callback?.invoke(false, result.error.message.orEmpty())
            }
        }
    }
}
