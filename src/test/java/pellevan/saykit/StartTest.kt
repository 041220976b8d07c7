/*
 * Covers SDK startup: a null config is rejected without a state change, the state callback hears
 * each state even when it throws, and the remote config is exposed, timestamped and written to
 * disk. requestRemoteConfigUpdate's throttle is then traced on Robolectric's ShadowSystemClock. A
 * second test checks that initSharedModule passes on the application context and that null
 * activities throw.
 */
package pellevan.saykit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import pellevan.saykit.stubs.SdkServer
import pellevan.shared.platform.SharedModule
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun initFetchesTheConfigCachesItAndUpdatesAtMostEvery15Seconds() {
        SdkServer.start("""{"game_settings":{"coins":5},"runtime":{"timestamp":1234,"vip_expire_at":99}}""").use { server ->
            SayKit.attachActivity(startActivity())
            // A failing callback neither stops init nor loses a later state.
            val states = mutableListOf<SayKitInitState>()
            SayKit.Callbacks.setInitStateChangedCallback { states += it; check(it != SayKitInitState.InProgress) }
            // The rejected call leaves the state NotStarted and both timestamps at -1.
            assertThrows(IllegalArgumentException::class.java) { SayKit.initIfNeeded(null) }
            assertEquals(SayKitInitState.NotStarted, SayKit.getInitState())
            assertEquals(listOf(-1, -1), listOf(SayKit.getRequestConfigTimestamp(), SayKit.getSubscriptionExpirationTimestamp()))

            SayKit.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            awaitUntil { SayKit.getInitState() == SayKitInitState.Done }

            assertEquals(listOf(SayKitInitState.InProgress, SayKitInitState.Done), states)
            assertEquals("""{"coins":5}""", SayKit.getGameSettingsJson())
            // Both timestamps come from the runtime object: timestamp 1234 and vip_expire_at 99.
            assertEquals(listOf(1234, 99), listOf(SayKit.getRequestConfigTimestamp(), SayKit.getSubscriptionExpirationTimestamp()))
            assertTrue(File(SayKit.getRemoteConfigPath()).readText().contains("\"coins\":5"))

            var updates = 0
            SayKit.Callbacks.setRemoteConfigUpdatedCallback { updates++ }
            server.setConfig("""{"game_settings":{"coins":6}}""")
            // Refused right after init's fetch.
            assertFalse(SayKit.requestRemoteConfigUpdate())
            ShadowSystemClock.advanceBy(Duration.ofSeconds(16))
            // After 16 s it is accepted.
            assertTrue(SayKit.requestRemoteConfigUpdate())
            awaitUntil { updates == 1 }
            assertEquals("""{"coins":6}""", SayKit.getGameSettingsJson())
            ShadowSystemClock.advanceBy(Duration.ofSeconds(15))
            // Exactly 15 s after the accepted request it is still refused; one more second on the
            // next line, 16 s in all, is enough for the request below.
            assertFalse(SayKit.requestRemoteConfigUpdate())
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            // A null callback clears the last one: the update still comes, and nobody is told.
            SayKit.Callbacks.setRemoteConfigUpdatedCallback(null)
            server.setConfig("""{"game_settings":{"coins":7}}""")
            assertTrue(SayKit.requestRemoteConfigUpdate())
            awaitUntil { SayKit.getGameSettingsJson() == """{"coins":7}""" }
            // Still 1: the coins 7 update reached no callback.
            assertEquals(1, updates)
        }
    }

    @Test
    fun initSharedModuleHandsOnTheApplicationContextAndANullActivityThrows() {
        val activity = startActivity()
        SayKit.initSharedModule(activity)
        // The stored context is the application context, not the activity.
        assertSame(activity.applicationContext, SharedModule.context)
        assertThrows(IllegalArgumentException::class.java) { SayKit.initSharedModule(null) }
        // The type argument must be given because a bare null leaves the generic unresolved.
        assertThrows(IllegalArgumentException::class.java) { SayKit.attachActivity<androidx.activity.ComponentActivity>(null) }
    }
}
