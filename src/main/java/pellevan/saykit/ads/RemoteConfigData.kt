package pellevan.saykit.ads

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/** The remote config as the config server sends it. Every field has a default, so a partial config reads. */
class RemoteConfigData(
    @JvmField val game_settings: JsonElement? = null,
    @JvmField val runtime: RuntimeSettings = RuntimeSettings(),
    @JvmField val localization: LocalizationSettings = LocalizationSettings(),
    /** Whether GDPR applies to this user; consent then shows the popup, as the consent section allows. */
    @JvmField val gdpr_applicable: Boolean = false,
    @JvmField val consent: ConsentConfig = ConsentConfig(),
    @JvmField val ads_settings: AdsSettings = AdsSettings(),
    /** The ad places: their group and status. */
    @JvmField val ads_places: List<PlacementData> = emptyList(),
    /** The groups of ad places: their skip rules. */
    @JvmField val ads_groups: List<AdsGroup> = emptyList(),
) {
    /** The game's own settings, as a JSON text. */
    val gameSettingsJson: String
        get() = game_settings?.toString() ?: "{}"

    fun findAdsPlace(name: String?): PlacementData? = ads_places.firstOrNull { it.name == name }

    fun findAdsGroup(name: String?): AdsGroup? = ads_groups.firstOrNull { it.name == name }

    fun findDefaultAdsGroup(): AdsGroup? = findAdsGroup("default")
}

/** The config's runtime section. */
class RuntimeSettings(
    @JvmField val timestamp: Int = 0,
    @JvmField val vip_expire_at: Int = 0,
    /** 1 asks the catalogue server to bypass its cache. */
    @JvmField val disable_say_catalogue_cache: Int = 0,
    @JvmField val disable_progress_events: Int = 0,
    @JvmField val ads_free_memory_check_enabled: Boolean? = null,
    /** Free memory in megabytes at or below which no interstitial shows, while the check is enabled. */
    @JvmField val ads_free_memory_count: Int = 0,
    @JvmField val disable_smart: Boolean? = null,
    @JvmField val disable_firebase_ad_impression: Boolean? = null,
    @JvmField val firebase_ad_impression_full_data: Boolean? = null,
    @JvmField val disable_ad_overlap_check: Boolean? = null,
    @JvmField val disable_interstitial_lost: Boolean? = null,
    /** Seconds, at least 20, between level starts for an interstitial_lost event. */
    @JvmField val interstitial_lost_interval: Int? = null,
    @JvmField val disable_fb_purchase_manager: Int = 0,
    @JvmField val fb_purchase_ads_revenue: Int = 0,
    @JvmField val fb_purchase_ads_revenue_session: Int = 0,
    @JvmField val fb_purchase_iap_revenue: Int = 0,
    @JvmField val disable_no_fill_events: Boolean? = null,
    /** Sends the banner's fetch and error events. */
    @JvmField @SerializedName("banner_debug") val bannerDebug: Boolean? = null,
    /** The app's segment, which Version.App.Name.getFull adds to the version name. */
    @JvmField val segment: String = "",
)

/** The config's localization: each language's table file on the SDK's server, and the default language. */
class LocalizationSettings(
    @JvmField val default_language: String = "en",
    @JvmField val files: Map<String, String> = emptyMap(),
)

/**
 * The config's consent: published, with the gdprTimestamp (Unix seconds) from which acceptances count;
 * googleConsentEnabled when consent is Google's form.
 */
class ConsentConfig(
    @JvmField val published: Boolean = false,
    @JvmField val gdprTimestamp: Int = 0,
    @JvmField val googleConsentEnabled: Boolean = false,
)

/** The config's ads section: the ad units that init starts, and the ads' rules. */
class AdsSettings(
    @JvmField val interstitial_ids: List<String>? = null,
    @JvmField val rewarded_ids: List<String>? = null,
    /** Lets interstitials stand in for a rewarded ad. */
    @JvmField val interstitial_reward_enabled: Boolean? = null,
    /** How many times in a row interstitials may win over a loaded rewarded ad (0: only live replacement). */
    @JvmField val interstitial_reward_times: Int = 0,
    /** Seconds after the last interstitial from which an interstitial standing in for a rewarded ad rewards. */
    @JvmField val interstitial_reward_timeout: Int = 0,
    @JvmField val smart_interstitial_delay: Int = 0,
    @JvmField val smart_interstitial_max_sessions: Int = 0,
    @JvmField val pre_bidding_iir_disabled: Boolean? = null,
    @JvmField val pre_bidding_await: Boolean? = null,
    @JvmField val post_bidding_fetch: Boolean? = null,
    /** The banner's ad units; the first is loaded. */
    @JvmField val banner_ids: List<String>? = null,
    @JvmField val banner_disabled: Boolean? = null,
    /** dp below and above the banner in its background; the color is "#RRGGBB" or "#AARRGGBB". */
    @JvmField val banner_bg_padding: Int = 0,
    @JvmField val banner_bg_color: String? = null,
    /** Shows banners from the SDK's start, without the 10 s wait. */
    @JvmField val disable_auto_banner_timeouts: Boolean? = null,
    @JvmField val banner_floor_type: Int = 0,
    @JvmField val banner_floor_coef: Float = 0f,
    @JvmField val banner_refresh_timeout: Int = 0,
    @JvmField val native_refresh_timeout: Int = 0,
)
