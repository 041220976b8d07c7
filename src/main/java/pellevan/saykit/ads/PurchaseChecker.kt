package pellevan.saykit.ads

import com.google.gson.JsonParser
import okhttp3.HttpUrl.Companion.toHttpUrl
import pellevan.saykit.SayKitInAppProductCallback
import kotlin.time.Duration.Companion.seconds

/**
 * Checks the game's in-app purchases with the SDK's purchase server, and tracks the in-app offers
 * the game shows.
 */
class PurchaseChecker(private val eventTracker: EventTracker, private val logger: DebugLogger) {
    /** Posts the purchase JSON; the callback gets the server's "paid" and its whole answer. */
    suspend fun checkInAppProduct(json: String?, callback: SayKitInAppProductCallback?) {
        logger.log("[PurchaseChecker][checkInAppProduct] json=$json")
        val url = "${SdkConfig.serverUrl()}/purchases/check".toHttpUrl()
        val (paid, response) = when (val result = ServiceLocator2.httpClient().post(url, json ?: "{}", 15.seconds)) {
            is ApiResult.Success -> isPaid(result.value.raw) to result.value.raw
            is ApiResult.Failure -> {
                logger.log("[PurchaseChecker][checkInAppProduct] failed", result.error)
                false to result.error.message.orEmpty()
            }
        }
        callback?.invoke(paid, response)
    }

    fun trackInAppOffer(place: String?, extra: String?) {
        eventTracker.trackEvent("inapp_offer", extra = place, extra2 = extra)
    }

    private fun isPaid(answer: String): Boolean =
        runCatching { JsonParser.parseString(answer).asJsonObject.get("paid")?.asBoolean == true }.getOrDefault(false)
}
