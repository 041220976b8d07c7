/*
 * Runs SayKit's rate-app popup, premium switch and subscription center after a normal init with
 * the local SdkServer. Rate app sends rate_app and asks Play for one review. The shared popupShown
 * flag then blocks both popups until the test resets it. Premium is read back through a fresh
 * PremiumManagerImpl on the same preferences, and the subscription center is checked through the
 * intents the shadow activity recorded.
 */
package pellevan.saykit

import android.content.Intent
import android.os.Looper
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.ads.InterstitialState
import pellevan.saykit.ads.PremiumManagerImpl
import pellevan.saykit.ads.RateAppImpl
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.stubs.SdkServer

@RunWith(RobolectricTestRunner::class)
class RateAppPremiumTest {
    @Test
    fun rateAppPremiumAndSubscriptionCenterRunFromTheirCalls() {
        SdkServer.start("{}").use { server ->
            val activity = startActivity()
            SayKit.attachActivity(activity)
            SayKit.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            awaitUntil { SayKit.getInitState() == SayKitInitState.Done }

            // Rate app: the event goes out and Play's review is asked for once; later popups are refused.
            assertFalse(SayKit.getRateAppStatus())
            assertTrue(SayKit.showRateAppPopup())
            // The review flow logs a failure here, yet the status below still turns true.
            awaitUntil { events(server, "rate_app").size == 1 && logged("[RateApp][showReviewFlow] failed") }
            // One requestInAppReview log line from PlayCore marks the single review request.
            assertEquals(1, ShadowLog.getLogsForTag("PlayCore").count { it.msg.contains("requestInAppReview") })
            assertTrue(SayKit.getRateAppStatus() && InterstitialState.rateAppShown)
            assertFalse(SayKit.showRateAppPopup())
            assertFalse(SayKit.showCustomRateAppPopup(5))

            // The custom popup sends its rate and asks for no review.
            (ServiceLocator2.rateAppState.value as RateAppImpl).popupShown.value = false
            assertTrue(SayKit.showCustomRateAppPopup(4))
            assertTrue(SayKit.getRateAppStatus())
            awaitUntil { events(server, "rate_app").size == 2 }
            val custom = events(server, "rate_app")[1]
            // param1 holds the rate passed in, and extra marks the popup as custom.
            assertEquals(4, custom.get("param1").asInt)
            assertEquals("custom", custom.get("extra").asString)
            // Still one review request, because the custom popup asks for none.
            assertEquals(1, ShadowLog.getLogsForTag("PlayCore").count { it.msg.contains("requestInAppReview") })

            // Premium follows enable and disable, and is kept in the preferences.
            assertFalse(SayKit.getPremiums().value)
            runBlocking { SayKit.enablePremium() }
            assertTrue(SayKit.getPremiums().value)
            // A new manager on the same preferences sees premium on, so the value was written to
            // them.
            assertTrue(PremiumManagerImpl(ServiceLocator2.preferences.value, ServiceLocator2.logger.value).premiums.value)
            runBlocking { SayKit.disablePremium() }
            assertFalse(SayKit.getPremiums().value)

            // The subscription center opens nothing without a product, else the store's page for it on the attached activity.
            SayKit.openGooglePlaySubscriptionCenter(null)
            awaitUntil { logged("[GooglePlaySubscriptions][open] productId=null") }
            // Idles the main looper so that any intent would have started before the test checks
            // that none did.
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(shadowOf(activity).peekNextStartedActivity())
            SayKit.openGooglePlaySubscriptionCenter("pro_1")
            awaitUntil { shadowOf(activity).peekNextStartedActivity() != null }
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // The store link carries the app's package and the product id as sku.
            assertEquals("https://play.google.com/store/account/subscriptions?package=pellevan.saykit&sku=pro_1", intent.dataString)
        }
    }

    private fun events(server: SdkServer, name: String) =
        server.events().map { JsonParser.parseString(it).asJsonObject }.filter { it.get("name").asString == name }

    private fun logged(message: String) = ShadowLog.getLogsForTag("SayKit").any { it.msg == message }
}
