package pellevan.saykit.ads

import android.content.Context
import androidx.core.os.ConfigurationCompat
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Locale

/**
 * The game's language: the one overrideLanguage set, kept in storage, else the system's. An id is
 * a language with an optional region, in lower case ("de", "zh_cn"); its code is the language.
 */
class LanguageManagerImpl(private val storage: StorageImpl, private val context: Context) {
    class Language(val id: String) {
        val code: String
            get() = id.substringBefore('_')
    }

    /** The override's id, or null while the system language applies. */
    val overridden = MutableStateFlow<String?>(storage.language)

    val current: Language
        get() = overridden.value?.let(::Language) ?: systemLanguage()

    fun systemLanguage(): Language {
        val locale = ConfigurationCompat.getLocales(context.resources.configuration)[0] ?: Locale.getDefault()
        return Language(listOf(locale.language, locale.country).filter { it.isNotEmpty() }.joinToString("_").lowercase())
    }

    /** Makes the language current in place of the system's, for this start and the next ones. */
    fun override(id: String): Boolean {
        val language = id.lowercase().replace('-', '_')
        storage.language = language
        overridden.value = language
        return true
    }
}
