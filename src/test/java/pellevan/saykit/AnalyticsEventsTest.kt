package pellevan.saykit

import android.app.ActivityManager
import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pellevan.saykit.ads.AmountsSourceImpl
import pellevan.saykit.ads.ClickTracker
import pellevan.saykit.ads.DeviceIdHolderImpl
import pellevan.saykit.ads.EventLogger
import pellevan.saykit.ads.EventTrackerDefaults
import pellevan.saykit.ads.GameContextStoreImpl
import pellevan.saykit.ads.JsonUtils
import pellevan.saykit.ads.LoadTimerImpl
import pellevan.saykit.ads.MemoryInfoImpl
import pellevan.saykit.ads.ProgressEvents
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.ads.SessionHolderImpl
import pellevan.saykit.ads.SharedPrefs
import pellevan.saykit.ads.StorageImpl
import pellevan.saykit.stubs.SdkServer
import pellevan.shared.util.orEmpty
import pellevan.shared.util.trimOrNullIfBlank

/** The last event of that name the server received, once it has one. */
internal fun SdkServer.event(name: String): JsonObject {
    awaitUntil { events().any { it.contains("\"name\":\"$name\"") } }
    return events().map { JsonParser.parseString(it).asJsonObject }.last { it["name"].asString == name }
}

internal fun JsonObject.long(key: String) = get(key).asLong

internal fun JsonObject.string(key: String): String? = get(key)?.asString

@RunWith(RobolectricTestRunner::class)
class AnalyticsEventsTest {
    @Test
    fun eachJobSendsItsValuesWithTheStoredContext() {
        SdkServer.start("{}").use { server ->
            val activity = startActivity()
            SayKitCalls.attachActivity(activity)
            SayKitCalls.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            awaitUntil { SayKitCalls.initializer.state == SayKitInitState.Done }
            val storage = ServiceLocator2.storage.value as StorageImpl

            setGameContext("menu")
            overrideTrackLevel(7)
            awaitUntil { storage.currentLevel == 7 }
            storage.setExperimentDeviceId("exp-1")
            storage.firebaseUidPref.setValue("fb-1")
            trackEvent("custom", 1, 2, 3, 4, "a", "b", "t")
            val custom = server.event("custom")
            assertEquals(listOf(1L, 2L, 3L, 4L), (1..4).map { custom.long("param$it") })
            assertEquals(listOf("a", "b", "t"), listOf("extra", "extra2", "tag").map { custom.string(it) })
            assertEquals(7L, custom.long("level"))
            assertEquals("menu", custom.string("game_context"))
            assertEquals(getSessionId(), custom.string("session_id"))
            assertEquals((ServiceLocator2.deviceIdHolder.value as DeviceIdHolderImpl).deviceId, custom.string("device_id"))
            assertEquals(listOf("exp-1", "fb-1"), listOf(custom.string("experiment_device_id"), custom.string("firebase_uid")))

            trackScreen("shop")
            assertEquals("shop", server.event("screen").string("extra"))
            trackClick("shop", "buy")
            assertEquals(listOf("shop", "buy"), server.event("click").let { listOf(it.string("extra"), it.string("extra2")) })
            trackTutorialStep("intro", "2")
            assertEquals(listOf("intro", "2"), server.event("tutorial_step").let { listOf(it.string("extra"), it.string("extra2")) })

            trackItem("sword", 2, SayKitItemSourceType.Reward, "rare")
            val item = server.event("item")
            assertEquals(listOf(2L, 2L, 0L), listOf(item.long("param1"), item.long("param2"), item.long("param3")))
            assertEquals(listOf("sword", "rare"), listOf(item.string("extra"), item.string("extra2")))
            trackItemLoss(null, 1, SayKitItemSourceType.Purchase, mapOf("a" to 1))
            val loss = server.event("item_loss")
            assertEquals(listOf("", """{"a":1}"""), listOf(loss.string("extra"), loss.string("extra2")))

            // Blank place and extra are sent as none.
            trackSoftIncome(10, 110, " shop ", "  ")
            val income = server.event("soft_income")
            assertEquals(listOf(10L, 110L), listOf(income.long("param1"), income.long("param2")))
            assertEquals(listOf("shop", null), listOf(income.string("extra"), income.string("extra2")))
            trackHardOutcome(5, 20, null, "sale")
            assertEquals(5L, server.event("hard_outcome").long("param1"))
            trackSoftOutcome(1, 109)
            trackHardIncome(3, 23)
            assertEquals(23L, server.event("hard_income").long("param2"))
            assertEquals(listOf(109L, 23L), listOf(storage.currencySoftNew, storage.currencyHardNew))

            trackApplicationLoaded()
            assertEquals(storage.sessionCount.toLong(), server.event("app_loaded").long("param2"))

            shadowOf(activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(
                ActivityManager.MemoryInfo().apply { availMem = 512L shl 20; totalMem = 2048L shl 20 },
            )
            assertEquals(listOf(512, 2048), listOf(getFreeMemory(), getTotalMemory()))
            trackAvailableMemory()
            val memory = server.event("available_memory")
            assertEquals(listOf(512L, 2048L), listOf(memory.long("param1"), memory.long("param2")))

            // Sent once per install: the second call sends nothing.
            trackTutorialCompleted()
            trackTutorialCompleted()
            trackScreen("after")
            awaitUntil { server.events().any { it.contains("\"after\"") } }
            assertEquals(1, server.events().count { it.contains("\"tutorial_completed\"") })

            setLogsEnabled(false)
            awaitUntil { !ServiceLocator2.logger.value.enabled }
            assertFalse(storage.logsEnabled)
            assertTrue(getSessionId().isNotBlank())
        }
    }

    // The jobs' bodies as SayKit.kt has them.
    private val coroutineScopeLogic get() = ServiceLocator2.coroutineScope.value
    private val storage get() = ServiceLocator2.storage.value

    private fun trackEvent(name: String?, param1: Long, param2: Long, param3: Long, param4: Long, extra1: String?, extra2: String?, tag: String?) {
        EventTrackerDefaults.trackEvent(
            ServiceLocator2.eventTracker.value, name, param1, param2, param3, param4, extra1, extra2, tag, 62,
        )
    }

    private fun trackScreen(screen: String?) {
        EventLogger.log(EventLogger, "screen", 0, 0, 0, screen.orEmpty, null, 222)
    }

    private fun trackClick(screen: String?, element: String?) {
        ClickTracker.trackClick(screen, element)
    }

    private fun trackTutorialStep(name: String?, step: String?) {
        EventLogger.trackTutorialStep(name.orEmpty, step.orEmpty)
    }

    private fun trackItem(name: String?, ownedItems: Int = 0, itemSourceType: SayKitItemSourceType, params: String? = null) {
        val nameOrEmpty = name.orEmpty
        val paramsOrEmpty = params.orEmpty

        EventLogger.log(EventLogger, "item", ownedItems, itemSourceType.code, 0, nameOrEmpty, paramsOrEmpty, 152)
    }

    private fun trackItemLoss(name: String?, ownedItems: Int = 0, itemSourceType: SayKitItemSourceType, params: Map<String, Any?>? = null) {
        val nameOrEmpty = name.orEmpty
        val json = if (params != null) {
            JsonUtils.toJson(params, object : TypeToken<Map<String, Any?>>() {}.type)
        } else {
            ""
        }

        EventLogger.log(EventLogger, "item_loss", ownedItems, itemSourceType.code, 0, nameOrEmpty, json, 152)
    }

    private fun trackSoftIncome(amount: Long, total: Long, place: String? = null, extra: String? = null) {
        val amounts = ServiceLocator2.amountsSource.value
        (amounts as AmountsSourceImpl).softIncome(amount, total, place.trimOrNullIfBlank, extra.trimOrNullIfBlank)
    }

    private fun trackSoftOutcome(amount: Long, total: Long, place: String? = null, extra: String? = null) {
        val amounts = ServiceLocator2.amountsSource.value
        (amounts as AmountsSourceImpl).softOutcome(amount, total, place.trimOrNullIfBlank, extra.trimOrNullIfBlank)
    }

    private fun trackHardIncome(amount: Long, total: Long, place: String? = null, extra: String? = null) {
        val amounts = ServiceLocator2.amountsSource.value
        (amounts as AmountsSourceImpl).hardIncome(amount, total, place.trimOrNullIfBlank, extra.trimOrNullIfBlank)
    }

    private fun trackHardOutcome(amount: Long, total: Long, place: String? = null, extra: String? = null) {
        val amounts = ServiceLocator2.amountsSource.value
        (amounts as AmountsSourceImpl).hardOutcome(amount, total, place.trimOrNullIfBlank, extra.trimOrNullIfBlank)
    }

    private fun trackApplicationLoaded() {
        EventLogger.log(
            EventLogger,
            "app_loaded",
            (ServiceLocator2.loadTimer.value as LoadTimerImpl).elapsed().inWholeMilliseconds.toInt(),
            (ServiceLocator2.storage.value as StorageImpl).sessionCount,
            0,
            null,
            null,
            248,
        )
    }

    private fun trackTutorialCompleted() {
        if (ProgressEvents.isEnabled) {
            val key = ProgressEvents.tutorialCompletedKey
            if (SharedPrefs.getInt(key) == 0) {
                ProgressEvents.send("tutorial_completed")
                SharedPrefs.putInt(key, 1)
            }
        }
    }

    private fun setGameContext(context: String?) {
        context ?: return

        (ServiceLocator2.gameContextStore.value as GameContextStoreImpl).set(context)
    }

    private fun trackAvailableMemory() {
        coroutineScopeLogic.launch {
            ServiceLocator2.memoryTracker.value.trackAvailableMemory()
        }
    }

    private fun getFreeMemory(): Int = (ServiceLocator2.memoryInfo.value as MemoryInfoImpl).freeMemory()

    private fun getTotalMemory(): Int = (ServiceLocator2.memoryInfo.value as MemoryInfoImpl).totalMemory()

    private fun getSessionId(): String = (ServiceLocator2.sessionHolder.value as SessionHolderImpl).sessionId()

    private fun overrideTrackLevel(level: Int) {
        coroutineScopeLogic.launch {
            (storage as StorageImpl).currentLevel = level
        }
    }

    private fun setLogsEnabled(enabled: Boolean) {
        coroutineScopeLogic.launch {
            (storage as StorageImpl).logsEnabled = enabled
        }
    }
}
