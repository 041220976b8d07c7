/*
 * Checks where SayKit's runtime info comes from. The device model and OS come from Build, the app
 * version from the package info, the device id from ANDROID_ID, the thermal state from
 * PowerManager, and the version segment from the server's runtime config. The activity is only
 * created before init and is started and resumed later, after which the attribution set on the
 * server becomes available. The experiment id, Firebase UID and player id then travel with
 * sk_attribution_data.
 */
package pellevan.saykit

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pellevan.saykit.ads.AttributionRepository
import pellevan.saykit.ads.DeviceIdHolderImpl
import pellevan.saykit.ads.SdkConfig
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.ads.StorageImpl
import pellevan.saykit.stubs.SdkServer

@RunWith(RobolectricTestRunner::class)
class RuntimeInfoTest {
    @Test
    fun infoVersionsIdsAndAttributionComeFromTheDeviceTheAppAndTheServer() {
        SdkServer.start("""{"runtime":{"segment":"b"}}""").use { server ->
            val app = RuntimeEnvironment.getApplication()
            // Package info is edited before init, so SayKit reads version name 2.5 and code 25.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { versionName = "2.5"; longVersionCode = 25 }
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
            // THERMAL_STATUS_SEVERE is reported as "severe".
            shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).create()
            SayKit.attachActivity(activity.get())
            SayKit.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            awaitUntil { SayKit.getInitState() == SayKitInitState.Done }

            // The advertising id is expected to be empty.
            assertEquals(
                listOf(Build.MODEL, "Android ${Build.VERSION.RELEASE}", "2.5", "a1b2", "", "severe"),
                SayKit.RuntimeInfo.run { listOf(getDeviceModel(), getDeviceOs(), getAppVersion(), getDeviceId(), getAdvertisingId()) } +
                    SayKit.Debug.getThermalState(),
            )
            // The full name joins the app name and the server's segment "b" with a dash, giving
            // "2.5-b".
            assertEquals(
                listOf<Any>(25, "2.5-b", "2.5", 1, "1.0"),
                listOf(
                    SayKit.Version.App.getCode(), SayKit.Version.App.Name.getFull(), SayKit.Version.App.Name.getOriginal(),
                    SayKit.Version.Sdk.getCode(), SayKit.Version.Sdk.getName(),
                ),
            )
            // Setting the experiment id again to the same value sends no second sk_edid_update.
            SayKit.setExperimentDeviceId("exp1")
            SayKit.setExperimentDeviceId("exp1")
            SayKit.setFirebaseUID("fb1")
            SayKit.setPlayerId("p1")
            val storage = ServiceLocator2.storage.value as StorageImpl
            // The player id is awaited before the other two values are read.
            awaitUntil { storage.playerIdPref.value == "p1" }
            assertEquals(listOf("exp1", "fb1"), listOf(storage.experimentDeviceId, storage.firebaseUidPref.value))

            // Each call sends sk_attribution_data, also while the attribution is in progress.
            assertEquals(SayKitAttributionData(SayKitAttributionStatus.InProgress, "", ""), SayKit.getAttributionData())
            // Keyed by the same device id that SayKit holds, so that its request finds this
            // attribution.
            server.setAttribution(
                (ServiceLocator2.deviceIdHolder.value as DeviceIdHolderImpl).deviceId, """{"campaign":"summer","creative":"video1"}""",
            )
            activity.start().resume()
            awaitUntil { AttributionRepository.attribution() != null }
            assertEquals(SayKitAttributionData(SayKitAttributionStatus.Ready, "summer", "video1"), SayKit.getAttributionData())

            // The two getAttributionData calls send one event each.
            awaitUntil { events(server).count { it["name"].asString == "sk_attribution_data" } == 2 }
            val edid = events(server).single { it["name"].asString == "sk_edid_update" }
            assertEquals("exp1", edid["extra"].asString)
            // The last event is the second sk_attribution_data; its extra holds status, campaign
            // and creative as JSON.
            val ready = events(server).last()
            assertEquals("""{"status":"ready","campaign":"summer","creative":"video1"}""", ready["extra"].asString)
            assertEquals(listOf("exp1", "fb1", "p1"), listOf("experiment_device_id", "firebase_uid", "player_id").map { ready[it].asString })

            // Without a segment the full version is the name alone.
            SdkConfig.config = SdkConfig.parse("{}", "test")!!
            assertEquals("2.5", SayKit.Version.App.Name.getFull())
        }
    }

    private fun events(server: SdkServer) = server.events().map { JsonParser.parseString(it).asJsonObject }
}
