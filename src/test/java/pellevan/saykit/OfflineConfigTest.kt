package pellevan.saykit

import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.ads.SdkConfig
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.stubs.SdkServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfflineConfigTest {
    @Test
    fun initReadsTheConfigMigratedFromAnEarlierVersionWhenTheServerIsDown() {
        val server = SdkServer.start("{}")
        server.close()
        SayKitCalls.attachActivity(startActivity())
        val current = File(SayKitCalls.getRemoteConfigPath())
        val deviceId = current.name.removePrefix("remote_config_").substringBefore('_')
        File(current.parentFile, SdkConfig.configFileName(deviceId, "0.9")).writeText("""{"game_settings":{"cached":true}}""")

        ServiceLocator2.coroutineScope.value.launch { ServiceLocator2.localConfig.value.migrate("0.9") }
        awaitUntil { current.exists() }
        SayKitCalls.initIfNeeded(SayKitConfig(serverUrl = server.url()))
        awaitUntil { SayKitCalls.initializer.state == SayKitInitState.Done }

        assertEquals("""{"cached":true}""", SdkConfig.config.gameSettingsJson)
    }
}
