/*
 * Runs the GDPR consent popup that init shows when the config marks GDPR applicable: its localized
 * texts, the privacy link, accept then OK. Then it checks how the stored acceptance is judged
 * against the config's consent timestamp and published flag, with config variants swapped in
 * through SdkConfig.config after init.
 */
package pellevan.saykit

import android.widget.TextView
import androidx.activity.ComponentActivity
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pellevan.saykit.ads.ConsentStorage
import pellevan.saykit.ads.SdkConfig
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.stubs.SdkServer

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    /**
     * The localization file named here is served by the stub server through putFile below.
     */
    private val config = """{"gdpr_applicable":true,"consent":{"published":true,"gdprTimestamp":1600000000},
        "localization":{"files":{"en":"en.json"}}}"""

    @Test
    fun initAsksForConsentWhichCountsFromTheConfigsTimestampUntilRevoked() {
        SdkServer.start(config).use { server ->
            server.putFile("/localization/en.json", """{"gdpr_title":"Your data","gdpr_button_accept":"I agree",
                "gdpr_button_ok":"OK","gdpr_privacy":"Privacy","gdpr_privacy_url":"https://publisher.example/privacy"}""")
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).create()
            SayKit.attachActivity(activity.get())
            SayKit.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            activity.start().resume()
            awaitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            // Init waits for the popup: until it is Done, both read false.
            assertEquals(listOf(false, false), listOf(SayKit.getGdprStatus(), SayKit.isGdprApplicable()))
            val dialog = ShadowDialog.getLatestDialog()
            fun view(id: Int) = dialog.findViewById<TextView>(id)!!
            // The file has no gdpr_description, so the description shows the key itself.
            assertEquals(listOf("Your data", "gdpr_description"), listOf(view(R.id.sk_consent_unity_title).text, view(R.id.sk_consent_unity_description).text).map { it.toString() })
            // OK stays disabled until accept is clicked.
            assertFalse(view(R.id.sk_consent_unity_button_ok).isEnabled)

            view(R.id.sk_consent_unity_privacy).performClick()
            val application = shadowOf(activity.get().application)
            awaitUntil { application.peekNextStartedActivity() != null }
            // The privacy click starts an activity for the localized privacy URL and also sends
            // gdpr_privacy_click, which is awaited below.
            assertEquals("https://publisher.example/privacy", application.nextStartedActivity.dataString)
            view(R.id.sk_consent_unity_button_accept).performClick()
            assertTrue(view(R.id.sk_consent_unity_button_ok).isEnabled)
            view(R.id.sk_consent_unity_button_ok).performClick()
            awaitUntil { SayKit.getInitState() == SayKitInitState.Done }
            assertFalse(dialog.isShowing)
            // Accepting under an applicable config makes both read true once init is Done.
            assertEquals(listOf(true, true), listOf(SayKit.getGdprStatus(), SayKit.isGdprApplicable()))
            // The acceptance is kept in storage, where the next start reads it.
            assertTrue(ConsentStorage(ServiceLocator2).isAccepted())
            awaitUntil { server.events().any { it.contains("\"gdpr_privacy_click\"") } }

            // A gdprTimestamp after the acceptance voids it; one of 0 makes GDPR not applicable.
            SdkConfig.config = SdkConfig.parse(config.replace("1600000000", "${System.currentTimeMillis() / 1000 + 1000}"), "test")!!
            assertFalse(SayKit.getGdprStatus())
            SdkConfig.config = SdkConfig.parse(config.replace("1600000000", "0"), "test")!!
            assertFalse(SayKit.isGdprApplicable())
            // Revoking an unpublished consent keeps the acceptance; a published one clears it.
            SdkConfig.config = SdkConfig.parse(config.replace("\"published\":true", "\"published\":false"), "test")!!
            // Revoke runs on the logic scope, so awaitLogicJobs lets it finish before the status
            // is read.
            SayKit.revokeGdprConsent()
            awaitLogicJobs()
            SdkConfig.config = SdkConfig.parse(config, "test")!!
            // With published restored, the kept acceptance still counts.
            assertTrue(SayKit.getGdprStatus())
            SayKit.revokeGdprConsent()
            awaitLogicJobs()
            assertFalse(SayKit.getGdprStatus())
        }
    }

    /** The logic scope has one thread: a job launched on it now runs after those launched before. */
    private fun awaitLogicJobs() = runBlocking { ServiceLocator2.coroutineScope.value.launch {}.join() }
}
