package pellevan.saykit.ads

import com.google.gson.JsonElement

/** The remote config as the config server sends it. Every field has a default, so a partial config reads. */
class RemoteConfigData(
    @JvmField val game_settings: JsonElement? = null,
    @JvmField val runtime: RuntimeSettings = RuntimeSettings(),
    @JvmField val localization: LocalizationSettings = LocalizationSettings(),
    /** Whether GDPR applies to this user; consent then shows the popup, as the consent section allows. */
    @JvmField val gdpr_applicable: Boolean = false,
    @JvmField val consent: ConsentConfig = ConsentConfig(),
) {
    /** The game's own settings, as a JSON text. */
    val gameSettingsJson: String
        get() = game_settings?.toString() ?: "{}"
}

/** The config's runtime section. */
class RuntimeSettings(
    @JvmField val timestamp: Int = 0,
    @JvmField val vip_expire_at: Int = 0,
    /** 1 asks the catalogue server to bypass its cache. */
    @JvmField val disable_say_catalogue_cache: Int = 0,
    @JvmField val disable_progress_events: Int = 0,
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
