package pellevan.saykit

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pellevan.saykit.ads.LanguageManagerImpl
import pellevan.saykit.ads.LocalizationImpl
import pellevan.saykit.ads.PrivacyPolicyImpl
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.stubs.SdkServer
import pellevan.shared.util.orEmpty
import pellevan.shared.util.trimOrNullIfBlank
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de-rAT")
class LocalizationTest {
    @Test
    fun textsFollowTheLanguageAndFallBackThroughItsCodeToTheDefault() {
        SdkServer.start("""{"localization":{"default_language":"en","files":{"en":"en.json","de":"de.json"}}}""").use { server ->
            server.putFile("/localization/en.json", """{"hello":"Hello {1}","only_en":"English"}""")
            server.putFile("/localization/de.json", """{"hello":"Hallo {1} und {2}"}""")
            SayKitCalls.attachActivity(startActivity())
            SayKitCalls.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            awaitUntil { SayKitCalls.initializer.state == SayKitInitState.Done }

            assertEquals(listOf("de_at", "de_at", "de_at"), listOf(getSystemLanguage(), getCurrentLanguage(), runtimeInfoGetLanguage()))
            assertEquals(setOf("de_at", "de", "en"), getPrioritizedLanguages())
            assertEquals(SayKitLocalization.Translated("Hallo Ann und Bob"), getLocalization("hello", "Ann", "Bob"))
            assertEquals(SayKitLocalization.Default("English"), getLocalization("only_en"))
            assertEquals(SayKitLocalization.NotFound("missing"), getLocalization("missing"))
            assertEquals(listOf(true, false), listOf(hasLocalization("only_en"), hasLocalization("missing")))
            val paths = runBlocking { getLocalizationPaths().first() }
            assertEquals(listOf("localization_de.json", "localization_en.json"), paths.map { File(it).name })
            assertTrue(paths.all { File(it).exists() })
            assertEquals("https://publisher.example/privacy-policy", getPrivacyPolicyLink())

            assertFalse(overrideLanguage(" "))
            assertTrue(overrideLanguage("en"))
            assertEquals(listOf("de_at", "en", "de_at"), listOf(getSystemLanguage(), getCurrentLanguage(), runtimeInfoGetLanguage()))
            assertEquals(SayKitLocalization.Translated("Hello Ann"), getLocalization("hello", "Ann"))
            assertEquals(setOf("localization_en.json"), runBlocking { getLocalizationPaths().first() }.map { File(it).name }.toSet())

            assertTrue(overrideLanguage("zh-CN"))
            assertEquals("zh_cn", getCurrentLanguage())
            assertEquals("https://publisher.example/privacy-policy-cn", getPrivacyPolicyLink())
        }
    }

    // SayKit.kt's bodies of the jobs.
    private val languageManager get() = ServiceLocator2.languageManager.value

    private fun getCurrentLanguage(): String = (languageManager as LanguageManagerImpl).current.id

    private fun getSystemLanguage(): String = (languageManager as LanguageManagerImpl).systemLanguage().id

    private fun runtimeInfoGetLanguage(): String = (languageManager as LanguageManagerImpl).systemLanguage().id

    private fun overrideLanguage(language: String?): Boolean {
        val id = language.trimOrNullIfBlank ?: return false
        return (languageManager as LanguageManagerImpl).override(id)
    }

    private fun getLocalization(key: String?, val1: String? = null, val2: String? = null): SayKitLocalization =
        (ServiceLocator2.localizationHolder.value as LocalizationImpl).get(key.orEmpty, val1, val2, null, null, null)

    private fun getLocalizationPaths() = (ServiceLocator2.localizationHolder.value as LocalizationImpl).paths

    private fun getPrioritizedLanguages() = (ServiceLocator2.localizationHolder.value as LocalizationImpl).prioritizedLanguages

    private fun hasLocalization(key: String?): Boolean {
        val localizationImpl = ServiceLocator2.localizationHolder.value as LocalizationImpl
        val keyOrEmpty = key.orEmpty
        if (localizationImpl.currentLanguageTable?.entries()?.containsKey(keyOrEmpty) != true) {
            if (localizationImpl.fallbackLanguageTable?.entries()?.containsKey(keyOrEmpty) != true) {
                if (localizationImpl.defaultLanguageTable?.entries()?.containsKey(keyOrEmpty) != true) {
                    return false
                }
            }
        }
        return true
    }

    private fun getPrivacyPolicyLink(): String {
        val language = ((ServiceLocator2.privacyPolicy.value as PrivacyPolicyImpl)
            .dependencies.languageManager as LanguageManagerImpl).current.code
        val page = if (language == Locale.CHINA.language) "privacy-policy-cn" else "privacy-policy"
        return HttpUrl.Builder().scheme("https").host("publisher.example").addPathSegment(page).build().toString()
    }
}
