/*
 * Checks, under Robolectric, how SayKit hands the game's events to Facebook, Firebase Analytics
 * and Crashlytics, and how a crash reaches the local SdkServer. The first test sets the Facebook
 * ids before init, logs one Facebook event while the SDK is still down, then attaches an activity,
 * inits and waits for both Facebook and SayKit. It then reads Facebook's app events from
 * ShadowLog, reads Firebase's recorded events and properties, and finally drives the default
 * uncaught-exception handler. The second test needs no init and only reads what the Crashlytics
 * instance kept.
 */
package pellevan.saykit

import android.os.Bundle
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.ads.FacebookTracker
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.stubs.SdkServer

@RunWith(RobolectricTestRunner::class)
class CrashFacebookFirebaseTest {
    @Test
    fun startInitializesFacebookAndEventsReachFacebookFirebaseAndTheServer() {
        SdkServer.start("{}").use { server ->
            // The game's Facebook app id and client token, which its manifest would give.
            FacebookSdk.setApplicationId("1234567890")
            FacebookSdk.setClientToken("client-token")
            FacebookSdk.setIsDebugEnabled(true)
            // Facebook's APP_EVENTS logging writes the "Created app event" lines that fbEvent
            // searches below, so this must be on before any event is logged.
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
            assertFalse(SayKit.isFacebookSdkInitialized())
            // This event is logged before init, so it must not reach Facebook. It comes back at
            // the end as an em_error event at the server that names trackFacebookEvent and
            // "early".
            SayKit.logFacebookEvent("early")

            SayKit.attachActivity(startActivity())
            SayKit.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            // Both flags are awaited, the Facebook tracker's and SayKit's init state, because the
            // calls below need both.
            awaitUntil { FacebookTracker.initialized && SayKit.getInitState() == SayKitInitState.Done }
            assertTrue(SayKit.isFacebookSdkInitialized())

            SayKit.logFacebookEvent("bought", 1.5f, Bundle().apply { putString("item", "sword") })
            SayKit.logFacebookEvent("opened")
            // Takes the one log line for the event named name. single fails on zero or on several
            // matches, so each name may be logged only once in this test.
            fun fbEvent(name: String) = ShadowLog.getLogs().map { it.msg }.single { it.startsWith("Created app event") && "\"$name\"" in it }
            assertTrue(fbEvent("bought"), """"_valueToSum":1.5""" in fbEvent("bought") && """"item":"sword"""" in fbEvent("bought") && """"version":"a2"""" in fbEvent("bought"))
            // No value was passed for "opened", so its event carries no _valueToSum, whereas
            // "bought" carries 1.5.
            assertFalse(fbEvent("opened"), "_valueToSum" in fbEvent("opened"))

            // A value of 0 is left out of the Firebase event.
            SayKit.logFirebaseEvent("level_up", 2.5f)
            SayKit.logFirebaseEvent("opened")
            SayKit.setFirebaseUserProperty("tier", "gold")
            val analytics = FirebaseAnalytics.getInstance(ServiceLocator2.application)
            // Both events are expected, in the order they were logged; "opened" still goes out
            // even though its value is dropped.
            assertEquals(listOf("level_up", "opened"), analytics.events.map { it.name })
            assertEquals(2.5f, analytics.events[0].params.getFloat("value"))
            assertFalse(analytics.events[1].params.containsKey("value"))
            assertEquals(mapOf("tier" to "gold"), analytics.userProperties)

            // attachActivity made the crash reporter the handler of uncaught exceptions.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            // The crash event arrives at the server later, so the test polls the server's events
            // rather than asserting at once.
            awaitUntil { server.events().any { """"name":"crash"""" in it && """"message":"boom"""" in it } }
            assertTrue(server.events().any { """"name":"em_error"""" in it && "not initialized. trackFacebookEvent:early" in it })
        }
    }

    @Test
    fun crashlyticsKeepsTheGamesLogsExceptionsAndKeysAndNullRecordsNothing() {
        val error = IllegalArgumentException("bad")
        SayKit.logCrashlytics("hello")
        // A null message still records a log, as an empty string, which is why the logs below end
        // with "".
        SayKit.logCrashlytics(null)
        SayKit.logCrashlyticsException(error)
        // A null exception records nothing, so exceptions holds only error.
        SayKit.logCrashlyticsException(null)
        SayKit.setCrashlyticsParam("level", "3")

        val crashlytics = FirebaseCrashlytics.getInstance()
        assertEquals(listOf("hello", ""), crashlytics.logs)
        assertEquals(listOf<Throwable>(error), crashlytics.exceptions)
        assertEquals(mapOf("level" to "3"), crashlytics.customKeys)
    }
}
