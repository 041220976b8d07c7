package pellevan.saykit

import android.content.Intent
import com.google.gson.JsonParser
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.ads.CoroutineContextsImpl
import pellevan.saykit.ads.EventTrackerDefaults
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
            SayKitCalls.attachActivity(activity)
            SayKitCalls.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            awaitUntil { SayKitCalls.initializer.state == SayKitInitState.Done }

            // Rate app: the event goes out and Play's review is asked for once; later popups are refused.
            assertFalse(getRateAppStatus())
            assertTrue(showRateAppPopup())
            awaitUntil { events(server, "rate_app").size == 1 && logged("SayKit", "[RateApp][showReviewFlow] failed") }
            assertEquals(1, ShadowLog.getLogsForTag("PlayCore").count { it.msg.contains("requestInAppReview") })
            assertTrue(getRateAppStatus() && InterstitialState.rateAppShown)
            assertFalse(showRateAppPopup())
            assertFalse(showCustomRateAppPopup(5))

            // The custom popup sends its rate and asks for no review.
            (ServiceLocator2.rateAppState.value as RateAppImpl).isAvailable.value = false
            assertTrue(showCustomRateAppPopup(4))
            awaitUntil { events(server, "rate_app").size == 2 }
            val custom = events(server, "rate_app")[1]
            assertEquals(4, custom.get("param1").asInt)
            assertEquals("custom", custom.get("extra").asString)
            assertEquals(1, ShadowLog.getLogsForTag("PlayCore").count { it.msg.contains("requestInAppReview") })

            // Premium follows enable and disable, and is kept in the preferences.
            assertFalse(getPremiums().value)
            runBlocking { enablePremium() }
            assertTrue(getPremiums().value)
            assertTrue(PremiumManagerImpl(ServiceLocator2.preferences.value, ServiceLocator2.logger.value).premiums.value)
            runBlocking { disablePremium() }
            assertFalse(getPremiums().value)

            // The subscription center opens the store's page for the product on the attached activity.
            openGooglePlaySubscriptionCenter("pro_1")
            awaitUntil { shadowOf(activity).peekNextStartedActivity() != null }
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://play.google.com/store/account/subscriptions?package=pellevan.saykit&sku=pro_1", intent.dataString)
        }
    }

    private fun events(server: SdkServer, name: String) =
        server.events().map { JsonParser.parseString(it).asJsonObject }.filter { it.get("name").asString == name }

    private fun logged(tag: String, message: String) = ShadowLog.getLogsForTag(tag).any { it.msg == message }

    // The SayKit.kt bodies of the jobs.
    private fun getRateAppStatus(): Boolean = (ServiceLocator2.rateAppState.value as RateAppImpl).isAvailable.value

    private fun showRateAppPopup(): Boolean {
        val state = ServiceLocator2.rateAppState.value as RateAppImpl
        if (state.isAvailable.value) {
            return false
        }
        synchronized(InterstitialState) {
            InterstitialState.rateAppShown = true
            InterstitialState.events.tryEmit(Unit)
        }
        state.isAvailable.value = true
        EventTrackerDefaults.track(
            state.dependencies.eventTracker, "rate_app", false, false, null, null, null, 0, 0, 0, 0, null, null, null, 8190,
        )
        state.dependencies.coroutineScope.launch {
            state.showReviewFlow()
        }
        return true
    }

    private fun showCustomRateAppPopup(rate: Int = 0): Boolean {
        val state = ServiceLocator2.rateAppState.value as RateAppImpl
        return when (state.isAvailable.value) {
            true -> false
            false -> {
                synchronized(InterstitialState) {
                    InterstitialState.rateAppShown = true
                    InterstitialState.events.tryEmit(Unit)
                }
                state.isAvailable.value = true
                EventTrackerDefaults.track(
                    state.dependencies.eventTracker, "rate_app", false, false, null, null, null, rate, 0, 0, 0, "custom",
                    null, null, 7102,
                )
                true
            }
        }
    }

    private suspend fun enablePremium() {
        withContext((ServiceLocator2.coroutineContexts.value as CoroutineContextsImpl).main.value + NonCancellable) {
            ServiceLocator2.premiumManager.value.enablePremium()
        }
    }

    private suspend fun disablePremium() {
        withContext((ServiceLocator2.coroutineContexts.value as CoroutineContextsImpl).main.value + NonCancellable) {
            ServiceLocator2.premiumManager.value.disablePremium()
        }
    }

    private fun getPremiums(): StateFlow<Boolean> = (ServiceLocator2.premiumManager.value as PremiumManagerImpl).premiums

    private fun openGooglePlaySubscriptionCenter(productId: String?) {
        ServiceLocator2.coroutineScope.value.launch {
            ServiceLocator2.googlePlaySubscriptions.value.openSubscriptionCenter(productId)
        }
    }
}
