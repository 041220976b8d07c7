package pellevan.saykit.ads

import com.google.gson.JsonElement

/** The remote config as the config server sends it. Every field has a default, so a partial config reads. */
class RemoteConfigData(
    @JvmField val game_settings: JsonElement? = null,
    @JvmField val runtime: RuntimeSettings = RuntimeSettings(),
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
)
