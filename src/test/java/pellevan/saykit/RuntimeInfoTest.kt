package pellevan.saykit

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pellevan.saykit.ads.AdvertisingIdImpl
import pellevan.saykit.ads.AppVersionWithSegmentImpl
import pellevan.saykit.ads.AttributionRepository
import pellevan.saykit.ads.DeviceIdHolderImpl
import pellevan.saykit.ads.DeviceIdImpl
import pellevan.saykit.ads.DeviceInfoImpl
import pellevan.saykit.ads.EventTrackerDefaults
import pellevan.saykit.ads.PowerTrackerImpl
import pellevan.saykit.ads.SdkInfoImpl
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.ads.StorageImpl
import pellevan.saykit.stubs.SdkServer
import pellevan.shared.util.orEmpty

@RunWith(RobolectricTestRunner::class)
class RuntimeInfoTest {
    @Test
    fun infoVersionsIdsAndAttributionComeFromTheDeviceTheAppAndTheServer() {
        SdkServer.start("""{"runtime":{"segment":"b"}}""").use { server ->
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { versionName = "2.5"; longVersionCode = 25 }
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
            shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).create()
            SayKitCalls.attachActivity(activity.get())
            SayKitCalls.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            awaitUntil { SayKitCalls.initializer.state == SayKitInitState.Done }

            assertEquals(
                listOf(Build.MODEL, "Android ${Build.VERSION.RELEASE}", "2.5", "a1b2", "", "severe"),
                listOf(
                    (ServiceLocator2.deviceInfo.value as DeviceInfoImpl).model, (ServiceLocator2.deviceInfo.value as DeviceInfoImpl).os,
                    ServiceLocator2.appInfo.value.version.name, (ServiceLocator2.deviceId.value as DeviceIdImpl).id,
                    (ServiceLocator2.advertisingId.value as AdvertisingIdImpl).id, (ServiceLocator2.powerTracker.value as PowerTrackerImpl).thermalState,
                ),
            )
            assertEquals(
                listOf<Any>(25, "2.5-b", "2.5", 1, "1.0"),
                listOf(
                    ServiceLocator2.appInfo.value.version.code, (ServiceLocator2.appVersionWithSegment.value as AppVersionWithSegmentImpl).fullVersion(),
                    ServiceLocator2.appInfo.value.version.name, (ServiceLocator2.sdkInfo.value as SdkInfoImpl).code, (ServiceLocator2.sdkInfo.value as SdkInfoImpl).name,
                ),
            )

            ServiceLocator2.coroutineScope.value.launch { ServiceLocator2.experimentDeviceId.value.set("exp1") }
            ServiceLocator2.coroutineScope.value.launch { ServiceLocator2.firebaseUID.value.set("fb1") }
            ServiceLocator2.coroutineScope.value.launch { ServiceLocator2.playerId.value.set("p1") }
            val storage = ServiceLocator2.storage.value as StorageImpl
            awaitUntil { storage.playerIdPref.value == "p1" }
            assertEquals(listOf("exp1", "fb1"), listOf(storage.experimentDeviceId, storage.firebaseUidPref.value))

            assertEquals(SayKitAttributionData(SayKitAttributionStatus.InProgress, "", ""), getAttributionData())
            server.setAttribution(
                (ServiceLocator2.deviceIdHolder.value as DeviceIdHolderImpl).deviceId, """{"campaign":"summer","creative":"video1"}""",
            )
            activity.start().resume()
            awaitUntil { AttributionRepository.attribution() != null }
            assertEquals(SayKitAttributionData(SayKitAttributionStatus.Ready, "summer", "video1"), getAttributionData())

            awaitUntil { events(server).count { it["name"].asString == "sk_attribution_data" } == 2 }
            val edid = events(server).single { it["name"].asString == "sk_edid_update" }
            assertEquals("exp1", edid["extra"].asString)
            val ready = events(server).last()
            assertEquals("""{"status":"ready","campaign":"summer","creative":"video1"}""", ready["extra"].asString)
            assertEquals(listOf("exp1", "fb1", "p1"), listOf("experiment_device_id", "firebase_uid", "player_id").map { ready[it].asString })
        }
    }

    private fun events(server: SdkServer) = server.events().map { JsonParser.parseString(it).asJsonObject }

    // SayKit.kt's body of getAttributionData.
    private fun getAttributionData(): SayKitAttributionData {
        val attribution = AttributionRepository.attribution()
        val data = SayKitAttributionData(
            when (attribution != null) {
                true -> SayKitAttributionStatus.Ready
                false -> SayKitAttributionStatus.InProgress
            },
            attribution?.campaign().orEmpty,
            attribution?.creative().orEmpty,
        )
        val tracker = AttributionRepository.eventTracker()
        val json = JsonObject()
        json.addProperty("status", data.status.text)
        json.addProperty("campaign", data.campaign)
        json.addProperty("creative", data.creative)
        EventTrackerDefaults.track(
            tracker, "sk_attribution_data", false, false, null, null, null, 0, 0, 0, 0, json.toString(), null, null, 7166,
        )
        return data
    }
}
