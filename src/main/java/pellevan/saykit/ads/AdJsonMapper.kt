/*
 * Turns AppLovin MAX ads and errors into loggable data. Three predicates sort a MaxError by exact
 * code, describeError builds a one-line summary, and toAdJson builds a Gson JsonObject for a
 * loaded ad together with the caller's floor, timer and other context. toAdJson calls toOfferJson
 * for each catalogue offer, and both give revenue as an integer cpm scaled by 100000. Optional
 * inputs are written only when present, so absent fields are left out of the object rather than
 * written as null.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.math.roundToInt
import pellevan.shared.util.trimOrNullIfBlank

object AdJsonMapper {

    fun isNoFillError(error: MaxError): Boolean {
        return error.code == -23
    }

    /**
     * Matches any one of three exact codes; any code not listed here gives false.
     */
    fun isNetworkError(error: MaxError): Boolean {
        return error.code == -1009 ||
                error.code == -1000 ||
                error.code == -1001
    }

    fun isTimeoutError(error: MaxError): Boolean {
        return error.code == -5001 ||
                error.code == 204
    }

    fun describeError(error: MaxError): String {
        // With no optional part present the result is just [ErrorInfo code: -23, message: ...];
        // each optional part is inserted before the closing bracket.
        val sb = StringBuilder()

        sb.append("[ErrorInfo code: ${error.code}, message: ${error.message}")

        error.adLoadFailureInfo?.trimOrNullIfBlank?.let {
            sb.append(", adLoadFailureInfo: $it")
        }

        // Zero and negative network codes are left out.
        error.mediatedNetworkErrorCode.takeIf { it > 0 }?.let {
            sb.append(", mediatedNetworkErrorCode: $it")
        }

        error.mediatedNetworkErrorMessage?.trimOrNullIfBlank?.let {
            sb.append(", mediatedNetworkErrorMessage: $it")
        }

        sb.append("]")
        return sb.toString()
    }

    fun toAdJson(
        ad: MaxAd,
        rewarded: Boolean,
        replace: Boolean,
        floor: Float?,
        floorExtra: List<Pair<String, String>>?,
        floorIndex: Int?,
        bannerFloorCoef: Float?,
        timers: List<Pair<String, Int>>?,
        extraLoad: Boolean?,
        adUnitType: AdUnitType?,
        postBiddingCoef: Float?,
        ads: List<CatalogueOffer>?,
        reason: OfferReason?,
        lc: Int?,
        sc: Int?,
        lcIir: Int?,
        scIir: Int?,
        cross: Boolean,
        lorder: Int?,
        lcpm: Long?,
        adUnitTypes: List<AdUnitType>?
    ): JsonObject {
        val info = JsonObject()

        // Revenue is scaled by 100000 and rounded, e.g. revenue 0.0123 gives cpm 1230; roundToInt
        // throws on NaN.
        info.addProperty("cpm", (ad.revenue * 100000.0).roundToInt())
        ad.adUnitId?.let { info.addProperty("adunit", it) }
        ad.creativeId?.let { info.addProperty("creative_id", it) }
        ad.networkName?.lowercase()?.let { info.addProperty("network_name", it) }
        floor?.let { info.addProperty("floor", it) }
        JsonPropertyWriter.addFloorExtra(info, floorExtra)
        floorIndex?.let { info.addProperty("floor_index", it) }
        bannerFloorCoef?.let { info.addProperty("banner_floor_coef", it) }
        timers?.let {
            // The token's type is passed so Gson serializes the list with its declared generic
            // type rather than only its runtime class.
            val type = TimersTypeToken().type
            info.add("timers", JsonUtils.getGson().toJsonTree(it, type))
        }
        // Flags are written as 1 and left out entirely when false or null.
        if (extraLoad == true) {
            info.addProperty("extra_load", 1)
        }
        if (rewarded) {
            info.addProperty("rewarded", 1)
        }
        if (replace) {
            info.addProperty("replace", 1)
        }
        // A non-null adUnitTypes list wins and is joined with dashes, e.g. values x and y give
        // x-y; adUnitType is used only when the list is null, and an empty list writes an empty
        // string.
        adUnitTypes
            ?.joinToString(separator = "-") { getTypeName(it) }
            ?.let { info.addProperty("ad_unit_type", it) }
            ?: adUnitType?.value?.let { info.addProperty("ad_unit_type", it) }
        postBiddingCoef?.let {
            // A coefficient of exactly 1f is left out.
            if (it != 1f) {
                info.addProperty("post_bidding_coef", it)
            }
        }
        // Null and empty lists both leave out the ads key.
        if (!ads.isNullOrEmpty()) {
            val adsArray = JsonArray()
            for (offer in ads) {
                adsArray.add(toOfferJson(offer))
            }
            info.add("ads", adsArray)
        }
        reason?.value?.let { info.addProperty("reason", it) }
        lc?.let { info.addProperty("lc", it) }
        sc?.let { info.addProperty("sc", it) }
        lcIir?.let { info.addProperty("lc_iir", it) }
        scIir?.let { info.addProperty("sc_iir", it) }
        if (cross) {
            info.addProperty("cross", 1)
        }
        lorder?.let { info.addProperty("lorder", it) }
        lcpm?.let { info.addProperty("lcpm", it) }

        return info
    }

    fun toOfferJson(offer: CatalogueOffer): JsonObject {
        val info = JsonObject()
        // The when covers every OfferType, so a new type needs a case here; floor offers carry
        // their index, e.g. index 2 gives floor_2.
        val type = when (offer.type()) {
            OfferType.BASE -> "base"
            OfferType.FLOOR -> "floor_${offer.floorIndex()}"
            OfferType.POST -> "post"
            OfferType.PRE -> "pre"
            OfferType.LITE -> "lite"
        }
        JsonPropertyWriter.addStringProperty(info, "n", offer.ad().networkName)
        // Uses the same cpm scaling as toAdJson.
        JsonPropertyWriter.addCpm(info, (offer.ad().revenue * 100000.0).roundToInt())
        JsonPropertyWriter.addStringProperty(info, "type", type)
        return info
    }

    private fun getTypeName(type: AdUnitType): CharSequence = type.value
}
