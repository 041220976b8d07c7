/*
 * Gathers small helpers the ad code shares. ReportingTag wraps EventTracker.trackEvent in
 * overloads that differ only in which argument lands in which value or extra slot; the Boolean?
 * helpers treat null as false; the Logger helpers map debug, warning and error onto log; and the
 * JSON helpers turn offers, floor names and bids into arrays. The IntPreference operators let an
 * int preference back a delegated property.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxError
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.reflect.KProperty

/** The ads' analytics events, in the forms their callers use, sent through the event tracker. */
class ReportingTag(@JvmField val tracker: EventTracker) {
    /**
     * info and info2 become extra and extra2; the three numbers keep their order, and any left out
     * are zero.
     */
    fun track(name: String, value: Long = 0, value2: Long = 0, value3: Long = 0, info: String? = null, info2: String? = null) =
        tracker.trackEvent(name, value, value2, value3, extra = info, extra2 = info2)

    /**
     * The error text goes into extra, with every number left at zero.
     */
    fun track(key: String, error: String?) = tracker.trackEvent(key, extra = error)

    /**
     * bidParams has no default, so a call that names bidParams picks this overload; it lands in
     * extra and dimension in extra2.
     */
    fun track(name: String, value: Long = 0, bidParams: String?, dimension: String? = null) =
        tracker.trackEvent(name, value, extra = bidParams, extra2 = dimension)

    fun trackEvent(name: String, param1: Long = 0, param2: Long = 0, extra: String? = null, extra2: String? = null) =
        tracker.trackEvent(name, param1, param2, extra = extra, extra2 = extra2)

    fun logEvent(name: String, extra: String? = null, errorMessage: String? = null) = tracker.trackEvent(name, extra = extra, extra2 = errorMessage)
}

/** RewardedEventCollector's form of ReportingTag.track. */
fun ReportingTag.track(name: String, param1: Long = 0, param2: Long = 0, param3: Long = 0, extra: String? = null, extra2: String? = null) =
    tracker.trackEvent(name, param1, param2, param3, extra = extra, extra2 = extra2)

/**
 * null counts as false: isTrue(null) and isTrue(false) both give false, and the three helpers
 * below follow the same rule.
 */
fun isTrue(value: Boolean?) = value == true

@JvmName("isTrueExt")
fun Boolean?.isTrue() = this == true

val Boolean?.orFalse: Boolean get() = this == true

fun Boolean?.orFalse(): Boolean = this == true

fun Logger.debug(message: String) = log(message)

fun Logger.warning(message: String) = log(message)

fun Logger.error(message: String, throwable: Throwable) = log(message, throwable)

/**
 * A null error gives null without reaching AdJsonMapper.
 */
fun describeError(error: MaxError?): String? = error?.let { AdJsonMapper.describeError(it) }

/** The offers as a JSON array of their network, CPM and type. */
fun adParams(ads: List<CatalogueOffer>): String = JsonArray().apply { ads.forEach { add(AdJsonMapper.toOfferJson(it)) } }.toString()

/**
 * Only forwards to offer.adParams, renaming otherAds to ads and displayInfo to reason.
 */
fun adDetails(
    offer: CatalogueOffer,
    count: Int? = null,
    sessionCount: Int? = null,
    otherAds: List<CatalogueOffer>? = null,
    displayInfo: OfferReason? = null,
): String = offer.adParams(ads = otherAds, reason = displayInfo, count = count, sessionCount = sessionCount)

/**
 * A null list adds no floor_names key, while an empty list adds an empty array; addBids below
 * follows the same rule for bids.
 */
fun putFloorNames(json: JsonObject, names: List<String>?) {
    names?.let { json.add("floor_names", JsonArray().apply { it.forEach(::add) }) }
}

fun JsonObject.addBids(bids: List<String>?) {
    bids?.let { add("bids", JsonArray().apply { it.forEach(::add) }) }
}

fun intPreference(preferences: android.content.SharedPreferences, key: String) = IntPreference(preferences, key)

/**
 * These two operators let a property declared with by intPreference(preferences, key) read value
 * and write through setValue on each access.
 */
operator fun IntPreference.getValue(thisRef: Any?, property: KProperty<*>): Int = value

operator fun IntPreference.setValue(thisRef: Any?, property: KProperty<*>, newValue: Int) = setValue(newValue)
