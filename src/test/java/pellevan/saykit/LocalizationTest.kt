/*
 * Runs SayKit's localization on a de-AT device with two language files served by the local
 * SdkServer, with English as the default. A lookup falls from de_at to de to en. A key found in de
 * is Translated, one found only in en is Default, and any other key is NotFound carrying the key
 * itself. The second half overrides the language and checks what changes with it.
 */
package pellevan.saykit

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pellevan.saykit.stubs.SdkServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de-rAT")
class LocalizationTest {
    @Test
    fun textsFollowTheLanguageAndFallBackThroughItsCodeToTheDefault() {
        // Only en and de have files, so de_at itself has no texts of its own.
        SdkServer.start("""{"localization":{"default_language":"en","files":{"en":"en.json","de":"de.json"}}}""").use { server ->
            server.putFile("/localization/en.json", """{"hello":"Hello {1}","only_en":"English"}""")
            server.putFile("/localization/de.json", """{"hello":"Hallo {1} und {2}","only_de":"Deutsch"}""")
            SayKit.attachActivity(startActivity())
            SayKit.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            awaitUntil { SayKit.getInitState() == SayKitInitState.Done }

            fun languages() = listOf(SayKit.getSystemLanguage(), SayKit.getCurrentLanguage(), SayKit.RuntimeInfo.getLanguage())
            fun paths() = runBlocking { SayKit.getLocalizationPaths().first() }
            // The system, current and runtime languages all read de_at, in lower case with an
            // underscore.
            assertEquals(listOf("de_at", "de_at", "de_at"), languages())
            assertEquals(setOf("de_at", "de", "en"), SayKit.getPrioritizedLanguages())
            // {1} and {2} take the arguments in order.
            assertEquals(SayKitLocalization.Translated("Hallo Ann und Bob"), SayKit.getLocalization("hello", "Ann", "Bob"))
            assertEquals(SayKitLocalization.Default("English"), SayKit.getLocalization("only_en"))
            assertEquals(SayKitLocalization.NotFound("missing"), SayKit.getLocalization("missing"))
            assertEquals(listOf(true, true, false), listOf("only_de", "only_en", "missing").map { SayKit.hasLocalization(it) })
            // The served files are saved with a localization_ prefix, in priority order, with de
            // ahead of en.
            assertEquals(listOf("localization_de.json", "localization_en.json"), paths().map { File(it).name })
            assertTrue(paths().all { File(it).exists() })
            assertEquals("https://publisher.example/privacy-policy", SayKit.getPrivacyPolicyLink())

            // A blank language is refused; an override changes the current language, not the system's.
            assertFalse(SayKit.overrideLanguage(" "))
            assertTrue(SayKit.overrideLanguage("en"))
            assertEquals(listOf("de_at", "en", "de_at"), languages())
            // With en current, "hello" comes from en.json, whose text has only {1}.
            assertEquals(SayKitLocalization.Translated("Hello Ann"), SayKit.getLocalization("hello", "Ann"))
            // de drops out of the paths once en is current.
            assertEquals(listOf("localization_en.json"), paths().map { File(it).name })

            assertTrue(SayKit.overrideLanguage("zh-CN"))
            // "zh-CN" is accepted and stored lower case with an underscore, although no zh file is
            // listed.
            assertEquals("zh_cn", SayKit.getCurrentLanguage())
            // The privacy policy link changes with the current language.
            assertEquals("https://publisher.example/privacy-policy-cn", SayKit.getPrivacyPolicyLink())
        }
    }
}
