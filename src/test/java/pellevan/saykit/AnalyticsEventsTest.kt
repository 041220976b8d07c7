/*
 * Checks against the stub SDK server that each SayKit tracking call sends its event with the
 * expected params and the stored context, and that some calls also update storage. Events reach
 * the server asynchronously, so the helpers here parse the received strings as JSON and wait with
 * awaitUntil before reading them.
 */
package pellevan.saykit

import android.app.ActivityManager
import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pellevan.saykit.ads.DeviceIdHolderImpl
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.ads.StorageImpl
import pellevan.saykit.stubs.SdkServer

/** The events of that name the server received, once it has at least [count]. */
internal fun SdkServer.events(name: String, count: Int = 1): List<JsonObject> {
    // A lambda, so each call reads the server's events again rather than a snapshot.
    val all = { events().map { JsonParser.parseString(it).asJsonObject }.filter { it["name"].asString == name } }
    awaitUntil { all().size >= count }
    // Read again after the wait, so the result holds every matching event received so far, which
    // can be more than count.
    return all()
}

/** The last event of that name the server received, once it has one. */
internal fun SdkServer.event(name: String): JsonObject = events(name).last()

internal fun JsonObject.long(key: String) = get(key).asLong

/**
 * Gives null when the key is absent, which the tests use to check that a value was sent as none;
 * long has no such fallback.
 */
internal fun JsonObject.string(key: String): String? = get(key)?.asString

@RunWith(RobolectricTestRunner::class)
class AnalyticsEventsTest {
    @Test
    fun eachJobSendsItsValuesWithTheStoredContext() {
        SdkServer.start("{}").use { server ->
            val activity = startActivity()
            // The activity is attached before init, and the test waits for Done before any
            // tracking call.
            SayKit.attachActivity(activity)
            SayKit.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            awaitUntil { SayKit.getInitState() == SayKitInitState.Done }
            val storage = ServiceLocator2.storage.value as StorageImpl

            SayKit.setGameContext("menu")
            SayKit.Debug.overrideTrackLevel(7)
            // The level override is applied asynchronously, so the test waits until storage shows
            // it before sending events.
            awaitUntil { storage.currentLevel == 7 }
            storage.setExperimentDeviceId("exp-1")
            storage.firebaseUidPref.setValue("fb-1")
            // The four ints arrive as param1 to param4 and the three strings as extra, extra2 and
            // tag.
            SayKit.trackEvent("custom", 1, 2, 3, 4, "a", "b", "t")
            val custom = server.event("custom")
            assertEquals(listOf(1L, 2L, 3L, 4L), (1..4).map { custom.long("param$it") })
            assertEquals(listOf("a", "b", "t"), listOf("extra", "extra2", "tag").map { custom.string(it) })
            assertEquals(7L, custom.long("level"))
            assertEquals("menu", custom.string("game_context"))
            assertEquals(SayKit.getSessionId(), custom.string("session_id"))
            assertEquals((ServiceLocator2.deviceIdHolder.value as DeviceIdHolderImpl).deviceId, custom.string("device_id"))
            assertEquals(listOf("exp-1", "fb-1"), listOf(custom.string("experiment_device_id"), custom.string("firebase_uid")))

            // A null game context leaves the stored one.
            SayKit.setGameContext(null)
            SayKit.trackScreen("shop")
            assertEquals(listOf("shop", "menu"), server.event("screen").let { listOf(it.string("extra"), it.string("game_context")) })
            SayKit.trackClick("shop", "buy")
            assertEquals(listOf("shop", "buy"), server.event("click").let { listOf(it.string("extra"), it.string("extra2")) })
            SayKit.trackTutorialStep("intro", "2")
            assertEquals(listOf("intro", "2"), server.event("tutorial_step").let { listOf(it.string("extra"), it.string("extra2")) })

            // Map params go as JSON; a null name or map as "".
            SayKit.trackItem("sword", 2, SayKitItemSourceType.Reward, "rare")
            SayKit.trackItem("shield", 1, SayKitItemSourceType.Purchase, null as Map<String, Any?>?)
            val (item, shield) = server.events("item", 2)
            // param1 holds the count passed in, 2; only the sword's numbers are checked.
            assertEquals(listOf(2L, 2L, 0L), listOf(item.long("param1"), item.long("param2"), item.long("param3")))
            // A string param goes as is, and the shield's null map gives an empty extra2.
            assertEquals(listOf("sword", "rare", "shield", ""), listOf(item, shield).flatMap { listOf(it.string("extra"), it.string("extra2")) })
            SayKit.trackItemLoss(null, 1, SayKitItemSourceType.Purchase, mapOf("a" to 1))
            SayKit.trackItemLoss("axe", 0, SayKitItemSourceType.Reward, "worn")
            val (loss, axe) = server.events("item_loss", 2)
            // Here the null name gives an empty extra, and the map is sent as its JSON text.
            assertEquals(listOf("", """{"a":1}""", "axe", "worn"), listOf(loss, axe).flatMap { listOf(it.string("extra"), it.string("extra2")) })

            // Blank place and extra are sent as none.
            SayKit.trackSoftIncome(10, 110, " shop ", "  ")
            val income = server.event("soft_income")
            assertEquals(listOf(10L, 110L), listOf(income.long("param1"), income.long("param2")))
            // The place is trimmed, and the blank extra is left out of the event, so string()
            // reads null.
            assertEquals(listOf("shop", null), listOf(income.string("extra"), income.string("extra2")))
            SayKit.trackHardOutcome(5, 20, null, "sale")
            assertEquals(5L, server.event("hard_outcome").long("param1"))
            SayKit.trackSoftOutcome(1, 109)
            SayKit.trackHardIncome(3, 23)
            assertEquals(23L, server.event("hard_income").long("param2"))
            // The second argument of the outcome and income calls is stored as the new balance.
            assertEquals(listOf(109L, 23L), listOf(storage.currencySoftNew, storage.currencyHardNew))

            SayKit.trackApplicationLoaded()
            // param2 of app_loaded carries the stored session count.
            assertEquals(storage.sessionCount.toLong(), server.event("app_loaded").long("param2"))

            // Robolectric's shadow takes the memory figures in bytes: 512 and 2048 shifted left by
            // 20 are 512 MiB and 2 GiB.
            shadowOf(activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(
                ActivityManager.MemoryInfo().apply { availMem = 512L shl 20; totalMem = 2048L shl 20 },
            )
            // The getters report them in megabytes, 512 and 2048, and the event sends the same
            // numbers.
            assertEquals(listOf(512, 2048), listOf(SayKit.getFreeMemory(), SayKit.getTotalMemory()))
            SayKit.trackAvailableMemory()
            val memory = server.event("available_memory")
            assertEquals(listOf(512L, 2048L), listOf(memory.long("param1"), memory.long("param2")))

            // Sent once per install: the second call sends nothing.
            SayKit.trackTutorialCompleted()
            SayKit.trackTutorialCompleted()
            // A marker: events are sent in order, so once this screen event arrives, a second
            // tutorial_completed would have arrived too.
            SayKit.trackScreen("after")
            awaitUntil { server.events().any { it.contains("\"after\"") } }
            assertEquals(1, server.events().count { it.contains("\"tutorial_completed\"") })

            SayKit.Debug.setLogsEnabled(false)
            // Turning logs off reaches the logger asynchronously, hence the wait, and the flag is
            // also kept in storage.
            awaitUntil { !ServiceLocator2.logger.value.enabled }
            assertFalse(storage.logsEnabled)
            assertTrue(SayKit.getSessionId().isNotBlank())
        }
    }
}
