package pellevan.saykit

import com.google.gson.JsonParser
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.stubs.SdkServer
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class ServerRequestsTest {
    @Test
    fun purchaseChecksOffersAndLiveRequestsReachTheServerAndAnswerTheCallbacks() {
        val server = SdkServer.start("{}")
        SayKitCalls.attachActivity(startActivity())
        SayKitCalls.initIfNeeded(SayKitConfig(serverUrl = server.url()))
        awaitUntil { SayKitCalls.initializer.state == SayKitInitState.Done }

        // A purchase check reaches the stand-in, which answers unpaid about the product asked for.
        val purchase = """{"productId":"pro_1","purchaseToken":"token_1"}"""
        val checked = AtomicReference<Pair<Boolean, String>>()
        checkInAppProduct(purchase) { paid, response -> checked.set(paid to response) }
        awaitUntil { checked.get() != null }
        assertEquals(purchase, server.requests("/purchases/check").single().body)
        assertFalse(checked.get().first)
        assertEquals("pro_1", JsonParser.parseString(checked.get().second).asJsonObject["purchase"].asJsonObject["productId"].asString)

        trackInAppOffer("shop", "pack_2")
        awaitUntil { server.events().any { it.contains("inapp_offer") } }
        val offer = JsonParser.parseString(server.events().single { it.contains("inapp_offer") }).asJsonObject
        assertEquals("shop" to "pack_2", offer["extra"].asString to offer["extra2"].asString)

        // A live request gets the stand-in's answer for its name and JSON.
        val live = AtomicReference<Pair<Boolean, String>>()
        requestLiveServer("top scores", """{"level":3}""") { success, response -> live.set(success to response) }
        awaitUntil { live.get() != null }
        assertTrue(live.get().first)
        val answer = JsonParser.parseString(live.get().second).asJsonObject
        assertEquals("top scores", answer["name"].asString)
        assertEquals(3, answer["request"].asJsonObject["level"].asInt)

        // With the server gone both callbacks still get an answer: unpaid, and no success.
        server.close()
        checked.set(null)
        live.set(null)
        checkInAppProduct(purchase) { paid, response -> checked.set(paid to response) }
        requestLiveServer("top scores", null) { success, response -> live.set(success to response) }
        awaitUntil { checked.get() != null && live.get() != null }
        assertFalse(checked.get().first)
        assertFalse(live.get().first)
    }

    // The SayKit.kt bodies of the jobs.
    private fun checkInAppProduct(json: String?, callback: SayKitInAppProductCallback?) {
        ServiceLocator2.coroutineScope.value.launch {
            ServiceLocator2.purchaseChecker.value.checkInAppProduct(json, callback)
        }
    }

    private fun trackInAppOffer(place: String?, extra: String?) {
        ServiceLocator2.coroutineScope.value.launch {
            ServiceLocator2.purchaseChecker.value.trackInAppOffer(place, extra)
        }
    }

    private fun requestLiveServer(name: String?, json: String?, callback: SayKitRequestLiveServerCallback?) {
        ServiceLocator2.coroutineScope.value.launch {
            ServiceLocator2.liveRequestsManager.value.request(name, json, callback)
        }
    }
}
