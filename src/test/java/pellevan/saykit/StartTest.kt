package pellevan.saykit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import pellevan.saykit.ads.SdkConfig
import pellevan.saykit.stubs.SdkServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun initFetchesTheConfigCachesItAndUpdatesAtMostEvery15Seconds() {
        SdkServer.start("""{"game_settings":{"coins":5},"runtime":{"timestamp":1234,"vip_expire_at":99}}""").use { server ->
            SayKitCalls.attachActivity(startActivity())
            val states = mutableListOf<SayKitInitState>()
            SayKitCalls.initializer.stateChangedCallback = SayKitInitStateChangedCallback { states += it }
            assertEquals(-1, SayKitCalls.getRequestConfigTimestamp())

            SayKitCalls.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            awaitUntil { SayKitCalls.initializer.state == SayKitInitState.Done }

            assertEquals(listOf(SayKitInitState.InProgress, SayKitInitState.Done), states)
            assertEquals("""{"coins":5}""", SdkConfig.config.gameSettingsJson)
            assertEquals(1234, SayKitCalls.getRequestConfigTimestamp())
            assertTrue(File(SayKitCalls.getRemoteConfigPath()).readText().contains("\"coins\":5"))

            var updates = 0
            SdkConfig.updatedCallback = SayKitRemoteConfigUpdatedCallback { updates++ }
            server.setConfig("""{"game_settings":{"coins":6}}""")
            assertFalse(SayKitCalls.requestRemoteConfigUpdate())
            ShadowSystemClock.advanceBy(Duration.ofSeconds(16))
            assertTrue(SayKitCalls.requestRemoteConfigUpdate())
            awaitUntil { updates == 1 }
            assertEquals("""{"coins":6}""", SdkConfig.config.gameSettingsJson)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(15))
            assertFalse(SayKitCalls.requestRemoteConfigUpdate())
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            assertTrue(SayKitCalls.requestRemoteConfigUpdate())
            awaitUntil { updates == 2 }
        }
    }
}
