package pellevan.saykit.ads

import kotlinx.coroutines.flow.MutableSharedFlow

/** In-memory analytics flags and ids; writers hold its lock and signal changes. */
object AnalyticsCache {
    @JvmField
    var experimentDeviceId: String? = null

    @JvmField
    var advertisingId: String? = null

    @JvmField
    var analyticsEnabled = true

    @JvmField
    var trackingEnabled = true

    @JvmField
    var interstitialShown = false

    @JvmField
    var firstInterstitialShown = false

    @JvmField
    val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun isFirstInterstitialShown(): Boolean = synchronized(this) { firstInterstitialShown }

    /** The language index that earlier SDK versions kept, if any. */
    fun getLegacyLanguageIndex(): Int? =
        ServiceLocator2.getSharedPreferences().let { if (it.contains(LEGACY_LANGUAGE)) it.getInt(LEGACY_LANGUAGE, 0) else null }

    private const val LEGACY_LANGUAGE = "SAYKIT_ANALYTIC_LANGUAGE"
}

/** Storage of earlier SDK versions. */
interface LegacyStorage

class LegacyStorageImpl : LegacyStorage {
    /** The language code of an earlier version's numeric language id. */
    fun getLanguage(index: Int): String? = LanguageCodeMapper().toLanguageCode(index)
}

/** The preferences files of the SDK. */
interface PreferencesHost {
    fun getSharedPreferences(): android.content.SharedPreferences

    fun getLegacyStorage(): LegacyStorage

    fun getAnalyticsPreferences(): android.content.SharedPreferences
}

/** The analytics context the services read: AnalyticsStorage is it. */
interface ContextSource

/** The storage that SayKit reads. */
typealias StorageImpl = AnalyticsStorage

/** The services of the SDK, as the services' constructors take them: ServiceLocator2 is it. */
interface AppComponent : PreferencesHost, DirectoryProvider, ConsentEnvironment, ConsentDependencies
