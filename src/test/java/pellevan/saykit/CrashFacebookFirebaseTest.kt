package pellevan.saykit

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.ads.ActivityEventLoggerImpl
import pellevan.saykit.ads.AppLifecycleImpl
import pellevan.saykit.ads.CrashReporterImpl
import pellevan.saykit.ads.FacebookTracker
import pellevan.saykit.ads.FirebaseProviderImpl
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.stubs.SdkServer
import pellevan.shared.util.orEmpty

@RunWith(RobolectricTestRunner::class)
class CrashFacebookFirebaseTest {
    @Test
    fun startInitializesFacebookAndEventsReachFacebookFirebaseAndTheServer() {
        SdkServer.start("{}").use { server ->
            // The game's Facebook app id and client token, which its manifest would give.
            FacebookSdk.setApplicationId("1234567890")
            FacebookSdk.setClientToken("client-token")
            FacebookSdk.setIsDebugEnabled(true)
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
            assertFalse(isFacebookSdkInitialized())
            logFacebookEvent("early", 0f, null)

            attachActivity(startActivity())
            SayKitCalls.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            awaitUntil { FacebookTracker.initialized && SayKitCalls.initializer.state == SayKitInitState.Done }
            assertTrue(isFacebookSdkInitialized())

            logFacebookEvent("bought", 1.5f, Bundle().apply { putString("item", "sword") })
            val fbEvent = ShadowLog.getLogs().map { it.msg }.single { it.startsWith("Created app event") && "bought" in it }
            assertTrue(fbEvent, """"_valueToSum":1.5""" in fbEvent && """"item":"sword"""" in fbEvent && """"version":"a2"""" in fbEvent)

            logFirebaseEvent("level_up", 2.5f, null)
            logFirebaseEvent("opened", 0f, null)
            setFirebaseUserProperty("tier", "gold")
            val analytics = FirebaseAnalytics.getInstance(ServiceLocator2.application)
            assertEquals(listOf("level_up", "opened"), analytics.events.map { it.name })
            assertEquals(2.5f, analytics.events[0].params.getFloat("value"))
            assertFalse(analytics.events[1].params.containsKey("value"))
            assertEquals(mapOf("tier" to "gold"), analytics.userProperties)

            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            awaitUntil { server.events().any { """"name":"crash"""" in it && """"message":"boom"""" in it } }
            assertTrue(server.events().any { """"name":"em_error"""" in it && "not initialized. trackFacebookEvent:early" in it })
        }
    }

    @Test
    fun crashlyticsKeepsTheGamesLogsExceptionsAndKeysAndNullRecordsNothing() {
        val error = IllegalArgumentException("bad")
        logCrashlytics("hello")
        logCrashlytics(null)
        logCrashlyticsException(error)
        logCrashlyticsException(null)
        setCrashlyticsParam("level", "3")

        val crashlytics = FirebaseCrashlytics.getInstance()
        assertEquals(listOf("hello", ""), crashlytics.logs)
        assertEquals(listOf<Throwable>(error), crashlytics.exceptions)
        assertEquals(mapOf("level" to "3"), crashlytics.customKeys)
    }

    // SayKit.kt's bodies of the jobs, until SayKit.kt builds.
    private fun attachActivity(activity: ComponentActivity) {
        synchronized(ServiceLocator2) {
            if (ServiceLocator2.isStartPending) {
                ServiceLocator2.isStartPending = false
                ServiceLocator2.application = activity.application
                ServiceLocator2.loadTimer.value
                ServiceLocator2.crashReporter.value
                (ServiceLocator2.appLifecycle.value as AppLifecycleImpl).start()
                ServiceLocator2.coroutineScope.value.launch { ServiceLocator2.onStarted() }
            }
        }
        (ServiceLocator2.eventLogger.value as ActivityEventLoggerImpl).attach(activity)
    }

    private fun isFacebookSdkInitialized(): Boolean = FacebookSdk.isInitialized()

    private fun logFacebookEvent(name: String?, valueToSum: Float, params: Bundle?) =
        FacebookTracker.logFacebookEvent(name.orEmpty, valueToSum, params)

    private fun logFirebaseEvent(name: String?, valueToSum: Float, params: Bundle?) =
        FacebookTracker.logFirebaseEvent(name.orEmpty, valueToSum, params)

    private fun setFirebaseUserProperty(key: String?, value: String?) =
        (ServiceLocator2.firebaseProvider.value as FirebaseProviderImpl).analytics.setUserProperty(key.orEmpty, value.orEmpty)

    private fun logCrashlytics(message: String?) =
        (ServiceLocator2.crashReporter.value as CrashReporterImpl).crashlytics.log(message.orEmpty)

    private fun logCrashlyticsException(throwable: Throwable?) {
        if (throwable != null) {
            (ServiceLocator2.crashReporter.value as CrashReporterImpl).crashlytics.recordException(throwable)
        }
    }

    private fun setCrashlyticsParam(key: String?, value: String?) =
        (ServiceLocator2.crashReporter.value as CrashReporterImpl).crashlytics.setCustomKey(key.orEmpty, value.orEmpty)
}
