package pellevan.saykit

import android.widget.TextView
import androidx.activity.ComponentActivity
import kotlinx.coroutines.Job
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
import pellevan.saykit.ads.ConsentManagerImpl
import pellevan.saykit.ads.ConsentState
import pellevan.saykit.ads.SdkConfig
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.stubs.SdkServer

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private val config = """{"gdpr_applicable":true,"consent":{"published":true,"gdprTimestamp":1600000000},
        "localization":{"files":{"en":"en.json"}}}"""

    @Test
    fun initAsksForConsentWhichCountsFromTheConfigsTimestampUntilRevoked() {
        SdkServer.start(config).use { server ->
            server.putFile("/localization/en.json", """{"gdpr_title":"Your data","gdpr_button_accept":"I agree",
                "gdpr_button_ok":"OK","gdpr_privacy":"Privacy","gdpr_privacy_url":"https://publisher.example/privacy"}""")
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).create()
            SayKitCalls.attachActivity(activity.get())
            SayKitCalls.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            activity.start().resume()
            awaitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertEquals(listOf(false, false), listOf(getGdprStatus(), isGdprApplicable()))
            val dialog = ShadowDialog.getLatestDialog()
            fun view(id: Int) = dialog.findViewById<TextView>(id)!!
            assertEquals(listOf("Your data", "gdpr_description"), listOf(view(R.id.sk_consent_unity_title).text, view(R.id.sk_consent_unity_description).text).map { it.toString() })
            assertFalse(view(R.id.sk_consent_unity_button_ok).isEnabled)

            view(R.id.sk_consent_unity_privacy).performClick()
            val application = shadowOf(activity.get().application)
            awaitUntil { application.peekNextStartedActivity() != null }
            assertEquals("https://publisher.example/privacy", application.nextStartedActivity.dataString)
            view(R.id.sk_consent_unity_button_accept).performClick()
            assertTrue(view(R.id.sk_consent_unity_button_ok).isEnabled)
            view(R.id.sk_consent_unity_button_ok).performClick()
            awaitUntil { SayKitCalls.initializer.state == SayKitInitState.Done }
            assertFalse(dialog.isShowing)
            assertEquals(listOf(true, true), listOf(getGdprStatus(), isGdprApplicable()))
            awaitUntil { server.events().any { it.contains("\"gdpr_privacy_click\"") } }

            SdkConfig.config = SdkConfig.parse(config.replace("1600000000", "${System.currentTimeMillis() / 1000 + 1000}"), "test")!!
            assertFalse(getGdprStatus())
            SdkConfig.config = SdkConfig.parse(config.replace("\"published\":true", "\"published\":false"), "test")!!
            runBlocking { revokeGdprConsent()!!.join() }
            SdkConfig.config = SdkConfig.parse(config, "test")!!
            assertTrue(getGdprStatus())
            runBlocking { revokeGdprConsent()!!.join() }
            assertFalse(getGdprStatus())
        }
    }

    // SayKit.kt's bodies of the jobs.
    private val consentManager get() = ServiceLocator2.consentManager.value

    private fun getGdprStatus(): Boolean = when (SayKitCalls.initializer.state == SayKitInitState.Done) {
        false -> false
        true -> (consentManager as ConsentManagerImpl).run {
            (dependencies.consentState as ConsentState).isAccepted &&
                consentConfig().gdprTimestamp <= (dependencies.consentState as ConsentState).acceptedTimestamp
        }
    }

    private fun isGdprApplicable(): Boolean = when (SayKitCalls.initializer.state == SayKitInitState.Done) {
        false -> false
        true -> (consentManager as ConsentManagerImpl).run {
            SdkConfig.isGdprApplicable && consentConfig().published && consentConfig().gdprTimestamp > 0
        }
    }

    /** Returns the launched job, so that the test can wait for it. */
    private fun revokeGdprConsent(): Job? =
        if (SayKitCalls.initializer.state == SayKitInitState.Done) {
            ServiceLocator2.coroutineScope.value.launch { consentManager.revokeGdprConsent() }
        } else {
            null
        }
}
