package pellevan.saykit.ads

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import okhttp3.HttpUrl.Companion.toHttpUrl
import pellevan.saykit.SayKitLocalization
import java.io.File
import kotlin.time.Duration.Companion.seconds

/**
 * The game's texts. The config names a table file for each language; init fetches them from the
 * SDK's server into the cache folder, and the cached file serves when the server can't be reached.
 * A key is looked up in the current language's table, then in the table of its code (the fallback,
 * e.g. "de" for "de_at"), then in the config's default language's table.
 */
class LocalizationImpl(private val languageManager: LanguageManagerImpl, private val cacheDir: Lazy<File>) : LocalizationSource {
    /** One language's texts, read from its file. */
    class Table(val file: File, private val entries: Map<String, String>) {
        fun entries(): Map<String, String> = entries
    }

    private val tables = MutableStateFlow<Map<String, Table>>(emptyMap())

    private val defaultLanguage: String
        get() = SdkConfig.config.localization.default_language

    val prioritizedLanguages: Set<String>
        get() = languageManager.current.let { linkedSetOf(it.id, it.code, defaultLanguage) }

    val currentLanguageTable: Table?
        get() = tables.value[languageManager.current.id]

    val fallbackLanguageTable: Table?
        get() = languageManager.current.let { if (it.code == it.id) null else tables.value[it.code] }

    val defaultLanguageTable: Table?
        get() = tables.value[defaultLanguage]

    /** The files of the tables in use, in priority order; they follow the language. */
    val paths: Flow<Set<String>> = combine(tables, languageManager.overridden) { loaded, _ ->
        prioritizedLanguages.mapNotNullTo(linkedSetOf()) { loaded[it]?.file?.absolutePath }
    }

    /** The text for key, with {1} to {5} replaced by the values given. */
    fun get(key: String, val1: String?, val2: String?, val3: String?, val4: String?, val5: String?): SayKitLocalization {
        val values = listOf(val1, val2, val3, val4, val5)
        fun format(text: String) = values.foldIndexed(text) { i, acc, value -> if (value == null) acc else acc.replace("{${i + 1}}", value) }
        (currentLanguageTable?.entries()?.get(key) ?: fallbackLanguageTable?.entries()?.get(key))?.let {
            return SayKitLocalization.Translated(format(it))
        }
        defaultLanguageTable?.entries()?.get(key)?.let { return SayKitLocalization.Default(format(it)) }
        return SayKitLocalization.NotFound(key)
    }

    /** The init step: fetches each table the config names, keeping it in its cached file. */
    suspend fun load() {
        val type = object : TypeToken<Map<String, String>>() {}.type
        tables.value = SdkConfig.config.localization.files.mapNotNull { (language, name) ->
            val file = File(cacheDir.value, "localization_$language.json")
            when (val result = ServiceLocator2.httpClient().get("${SdkConfig.serverUrl()}/localization/$name".toHttpUrl(), 15.seconds)) {
                is ApiResult.Success -> file.writeText(result.value.raw)
                is ApiResult.Failure -> ServiceLocator2.logger.value.log("[Localization][load] language=$language", result.error)
            }
            runCatching { language to Table(file, ServiceLocator2.gsonLazy.value.fromJson(file.readText(), type)) }.getOrNull()
        }.toMap()
    }
}
