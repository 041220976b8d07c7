package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** An ad that the ad SDK filled, as the loaders and the ad events read it. */
class AdData(val maxAd: MaxAd) {
    val adUnitId: String get() = maxAd.adUnitId
    val revenue: Double get() = maxAd.revenue
    val networkName: String get() = maxAd.networkName
    val creativeId: String? get() = maxAd.creativeId
    val networkPlacement: String? get() = maxAd.networkPlacement
    val revenueMicros: Long get() = (revenue * 1_000_000).toLong()

    /** The ad format's name for Firebase's full ad_impression data; the ad SDK's ads don't carry one. */
    fun formatName(): String? = null
}

typealias MaxAdData = AdData

object AdDataFactory {
    fun build(ad: MaxAd) = AdData(ad)
}

fun maxAdDataOf(ad: MaxAd) = AdData(ad)

/**
 * A loaded ad with how it was loaded: its unit type, load times, floor and bids. A reload replaces
 * it with a copy that carries the new ad, and it counts as expired from then on.
 */
class CatalogueOffer(
    val data: AdData,
    val adType: AdUnitType,
    val loadedAt: Duration,
    val loadStoppedAt: Duration,
    val currentFloor: Float?,
    val floorIndex: Int?,
    val bids: List<String>?,
) {
    @JvmField
    val adOffer = data

    /** Always null: nothing attaches anything to an offer; RevenueComparator orders attached offers last. */
    @JvmField
    val attachment: Any? = null

    val ad get() = data
    val info get() = data
    val adUnitType get() = adType
    val unitType get() = adType
    val floor get() = currentFloor
    val requestedAt get() = loadStoppedAt

    /** Set when the show was asked for with clearFullscreen. */
    var isDebug = false

    /** (position, count) when the ad is shown as one of a chain. */
    var chainInfo: Pair<Int, Int>? = null

    private var expired = false

    @get:JvmName("preBidding")
    val isPreBidding get() = adType == AdUnitType.PreBidding

    fun isPreBidding() = isPreBidding

    fun markShowing(debug: Boolean) {
        isDebug = debug
    }

    fun isLastInChain() = chainInfo.let { it == null || it.first == it.second }

    fun isExpired() = expired

    fun isFallback() = expired

    fun withReloadedAd(newData: AdData, now: Duration): CatalogueOffer {
        expired = true
        return CatalogueOffer(newData, adType, now, loadStoppedAt, currentFloor, floorIndex, bids)
    }

    fun hasPriority() = false

    fun hasSecondaryPriority() = false

    fun type() = when (adType) {
        AdUnitType.Default -> OfferType.BASE
        AdUnitType.Floor -> OfferType.FLOOR
        AdUnitType.PostBidding -> OfferType.POST
        AdUnitType.PreBidding -> OfferType.PRE
        AdUnitType.Lite -> OfferType.LITE
    }

    fun floorIndex() = floorIndex

    fun ad(): MaxAd = data.maxAd

    /** The offer as the ad events' JSON. */
    fun adParams(
        rewarded: Boolean = false,
        replace: Boolean = false,
        ads: List<CatalogueOffer>? = null,
        reason: OfferReason? = null,
        count: Int? = null,
        sessionCount: Int? = null,
    ): String = AdJsonMapper.toAdJson(
        data.maxAd, rewarded, replace, currentFloor, null, floorIndex, null, null, null, adType, null, ads, reason,
        count, sessionCount, null, null, false, null, null, null,
    ).toString()

    override fun toString() = adParams()

    companion object {
        val comparator: Comparator<CatalogueOffer> = RevenueComparator()

        fun copyReloaded(old: CatalogueOffer, data: AdData, now: Duration) = old.withReloadedAd(data, now)
    }
}

typealias AdInfo = CatalogueOffer

enum class AdUnitType(val value: String) {
    Default("default"), Floor("floor"), PostBidding("post_bidding"), PreBidding("pre_bidding"), Lite("lite");

    val jsonValue get() = value
}

enum class OfferType { BASE, FLOOR, POST, PRE, LITE }

/** Why the shown ad was chosen. */
enum class OfferReason(val value: String) {
    NothingElse("nothing_else"), Double("double"), Priority("priority"), HighestRevenue("highest_revenue")
}

typealias ShowedBy = OfferReason

enum class PostBiddingMode { Always, Default }

typealias FetchMode = PostBiddingMode

enum class ImpressionData { Interstitial, Rewarded, Banner }

typealias AdType = ImpressionData

enum class ShowReason { LiveReplace, InterstitialWins, RewardedNoFill }

enum class MultiShowMode { All, RewardReplace, Interstitial, Off }

class MultiShowConfig(val mode: MultiShowMode, val maxCount: Int, val firstNetworks: List<String>, val secondNetworks: List<String>)

/** The fullscreen ad on screen, with its network. */
sealed class FullscreenShownAd {
    class Interstitial(val network: String) : FullscreenShownAd()

    class Rewarded(val network: String) : FullscreenShownAd()
}

sealed interface RewardedPlan

object NoRewardedPlan : RewardedPlan

/** Interstitials to show in place of a rewarded ad. */
class RewardedAdState(val shownAds: List<CatalogueOffer>, val snapshot: OfferReason, val showReason: ShowReason) : RewardedPlan

/** Local overrides of a group's skip timers, in seconds; null keeps the config's. */
class SkipConfig(
    val firstAppStartSeconds: Int? = null,
    val startSeconds: Int? = null,
    val interstitialSeconds: Int? = null,
    val rewardedSeconds: Int? = null,
)

class LoadResult(val isSuccess: Boolean)

class AdReload(val oldAdInfo: CatalogueOffer?, val adInfo: CatalogueOffer)

class AdReloadFailure(val error: AdError, val oldAdInfo: CatalogueOffer)

/** A load or show error of the ad SDK; a no-fill (-23) is not reportable. */
open class AdError(val details: MaxError?) {
    val isReportable get() = details?.code != -23

    val reason get() = details

    override fun toString() = describeError(details).toString()
}

class AdLoadError(error: MaxError) : AdError(error)

/** The result of an Amazon bid: AdErrorHolder or DtbResponseHolder. */
interface AdErrorProvider

typealias AmazonAdError = AdErrorHolder
typealias AmazonAdResponse = DtbResponseHolder

/** The rewarded ad's events, as RewardedEventCollector takes them. */
sealed interface RewardedAdEvent

class RewardedLoadFailed(val error: AdError) : RewardedAdEvent

class RewardedLoaded(val adInfo: CatalogueOffer) : RewardedAdEvent

class RewardedReloadFailed(val error: AdError, val oldAdInfo: CatalogueOffer) : RewardedAdEvent

class RewardedReloaded(val oldAdInfo: CatalogueOffer?, val adInfo: CatalogueOffer) : RewardedAdEvent

class RewardedDisplayed(val adInfo: CatalogueOffer, val displayInfo: OfferReason?) : RewardedAdEvent

class RewardedRevenuePaid(val ad: AdData) : RewardedAdEvent

object RewardedClicked : RewardedAdEvent

class RewardedRewardReceived(val adInfo: CatalogueOffer) : RewardedAdEvent

class RewardedClosed(val data: CatalogueOffer) : RewardedAdEvent

object RewardedUnhandledEvent : RewardedAdEvent

typealias ReloadFailedEvent = RewardedReloadFailed
typealias AdReloadedEvent = RewardedReloaded

/** The interstitial's events, as AdManagerImpl takes them. */
sealed interface InterstitialEvent

class InterstitialLoaded(val adInfo: CatalogueOffer) : InterstitialEvent

object InterstitialLoadFailed : InterstitialEvent

class InterstitialDisplayed(val adInfo: CatalogueOffer) : InterstitialEvent

class InterstitialRevenuePaid(val ad: AdData) : InterstitialEvent

object InterstitialClicked : InterstitialEvent

class InterstitialClosed(val adInfo: CatalogueOffer) : InterstitialEvent

class InterstitialDisplayFailed(val adInfo: CatalogueOffer) : InterstitialEvent

class TimersTypeToken : TypeToken<List<Pair<String, Int>>>()

/** A place's status in the config: "free" shows without limits, "group" by its group's rules, "off" never. */
@JsonAdapter(PlacementStatus.Adapter::class)
sealed class PlacementStatus {
    class Adapter : JsonDeserializer<PlacementStatus> {
        override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): PlacementStatus? =
            when (json.asString) {
                "free" -> PlaceStatusFree()
                "group" -> PlaceStatusGroup()
                "off" -> PlaceStatusOff()
                else -> null
            }
    }
}

class PlaceStatusFree : PlacementStatus()

class PlaceStatusGroup : PlacementStatus()

class PlaceStatusOff : PlacementStatus()

/** A group's popup before its interstitials: "custom" is the game's own. */
@JsonAdapter(PopupType.Adapter::class)
sealed class PopupType {
    class Adapter : JsonDeserializer<PopupType> {
        override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): PopupType? =
            PopupTypeCustom.takeIf { json.asString == "custom" }
    }
}

object PopupTypeCustom : PopupType()

/** A time in the config, given in seconds. */
@JsonAdapter(TimerValue.Adapter::class)
class TimerValue(@get:JvmName("getDuration") val value: Duration) {
    class Adapter : JsonDeserializer<TimerValue> {
        override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext) = TimerValue(json.asInt.seconds)
    }
}

/** A group of ad places in the config: the skip rules its places share. */
data class AdsGroup(
    @SerializedName("group") val name: String? = null,
    @SerializedName("skip_after_first_app_start") val skipAfterFirstAppStart: TimerValue = TimerValue(Duration.ZERO),
    @SerializedName("skip_after_start") val skipAfterStart: TimerValue = TimerValue(Duration.ZERO),
    @SerializedName("skip_after_interstitial") val skipAfterInterstitial: TimerValue = TimerValue(Duration.ZERO),
    @SerializedName("skip_after_rewarded") val skipAfterRewarded: TimerValue = TimerValue(Duration.ZERO),
    @SerializedName("smart") @JsonAdapter(IntFlagJsonAdapter::class) val smartEnabled: Toggle = Toggle.OFF,
    @SerializedName("popup_type") val popupType: PopupType? = null,
)

/** The banner's events, as BannerEventLambda takes them. */
sealed interface BannerEvent

class BannerFetch(val adUnitId: String?, val format: AdFormatType, val floor: Float?, val floorIndex: Int?, val floorCoef: Float?) : BannerEvent

class BannerLoaded(
    val duration: Duration,
    val adOffer: AdOffer,
    val format: AdFormatType,
    val floor: Float?,
    val floorIndex: Int?,
    val floorCoef: Float?,
    val adBlock: Boolean,
) : BannerEvent

class BannerClicked(val adOffer: AdOffer, val format: AdFormatType, val floor: Float?, val floorIndex: Int?, val floorCoef: Float?, val adBlock: Boolean) :
    BannerEvent

/** A banner impression: the ad shown and how it was loaded. */
class BannerShowRequest(
    val offer: AdOffer,
    val format: AdFormatType,
    val floor: Float?,
    val floorIndex: Int?,
    val floorCoef: Float?,
    val adBlock: Boolean,
    val timeToFill: Duration,
    val networks: List<String>,
) : BannerEvent

typealias BannerShown = BannerShowRequest

class BannerError(
    val adUnitId: String?,
    val format: AdFormatType,
    val floor: Float?,
    val floorIndex: Int?,
    val floorCoef: Float?,
    val duration: Duration,
    val adError: AdError,
) : BannerEvent

class AdRevenuePaid(val adOffer: AdOffer) : BannerEvent

class BannerCompare(val duration: Long, val dOffers: List<Double>, val unitDurations: List<Double>) : BannerEvent

typealias AdOffer = AdData

enum class AdFormatType(val value: String) {
    BannerBase("banner"), BannerBidding("banner_bidding"), NativeBase("native"), NativeBidding("native_bidding");

    fun isNative() = this == NativeBase || this == NativeBidding
}

/** The banner's size in dp. */
enum class BannerFormat(val size: android.util.Size) { Banner(android.util.Size(320, 50)), Leader(android.util.Size(728, 90)) }

class AdUnit(val type: AdFormatType, private val ad: AdData?) {
    fun getAd() = ad
}

class BidUnit(val adUnit: AdUnit, private val price: Double) {
    fun getPrice() = price
}

class BidRequest(val isNative: Boolean, val nativeFloors: List<Double>, val bannerFloors: List<Double>)

/** A banner offer as the banner events' JSON. */
object BidRequestFactory {
    fun build(offer: AdOffer, floor: Float?, floorIndex: Int?, floorCoef: Float?, adBlock: Boolean, adsType: AdUnitType) = AdJsonMapper.toAdJson(
        offer.maxAd, false, false, floor, null, floorIndex, floorCoef, null, null, adsType, null, null, null, null, null, null, null, false,
        null, null, null,
    ).apply { if (adBlock) addProperty("ad_block", 1) }
}

object AdErrors {
    fun describe(error: MaxError?) = describeError(error)
}

/** An impression event of the live updates. */
open class AdEvent(val name: String, val callback: ImpressionCallback?, val flags: Int)

interface ImpressionCallback
