/*
 * Checks that, with the server closed, init falls back to a remote config copied by
 * requestConfigMigration from an earlier version's file. The test takes the device id from the
 * current config path and writes files for versions 0.9 and 0.8 beside it. It then migrates from
 * 0.9, then from 0.8, and expects 0.9's game_settings.
 */
package pellevan.saykit

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.ads.SdkConfig
import pellevan.saykit.stubs.SdkServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfflineConfigTest {
    @Test
    fun initReadsTheConfigMigratedFromAnEarlierVersionWhenTheServerIsDown() {
        val server = SdkServer.start("{}")
        // The server is closed at once, so init cannot fetch, but its url is still passed to the
        // config.
        server.close()
        SayKit.attachActivity(startActivity())
        val current = File(SayKit.getRemoteConfigPath())
        // The id is the part of the file name after remote_config_ and before the next underscore.
        val deviceId = current.name.removePrefix("remote_config_").substringBefore('_')
        File(current.parentFile, SdkConfig.configFileName(deviceId, "0.9")).writeText("""{"game_settings":{"cached":true}}""")
        File(current.parentFile, SdkConfig.configFileName(deviceId, "0.8")).writeText("""{"game_settings":{"cached":false}}""")

        SayKit.requestConfigMigration("0.9")
        awaitUntil { current.exists() }
        // A config already there is kept: a later migration copies nothing over it.
        SayKit.requestConfigMigration("0.8")
        SayKit.initIfNeeded(SayKitConfig(serverUrl = server.url()))
        awaitUntil { SayKit.getInitState() == SayKitInitState.Done }

        assertEquals("""{"cached":true}""", SayKit.getGameSettingsJson())
    }
}
