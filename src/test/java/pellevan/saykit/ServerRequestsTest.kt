/*
 * Checks three request APIs against a local SdkServer: a purchase check, in-app offer tracking and
 * a live request. For each it verifies what reaches the server and what the callback gets, then
 * the defaults for null arguments, then the answers once the server is closed. AtomicReferences
 * carry each callback's (flag, response) pair back to the test thread, and awaitUntil polls them
 * for non-null.
 */
package pellevan.saykit

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.stubs.SdkServer
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class ServerRequestsTest {
    @Test
    fun purchaseChecksOffersAndLiveRequestsReachTheServerAndAnswerTheCallbacks() {
        val server = SdkServer.start("{}")
        SayKit.attachActivity(startActivity())
        SayKit.initIfNeeded(SayKitConfig(serverUrl = server.url()))
        awaitUntil { SayKit.getInitState() == SayKitInitState.Done }

        // A purchase check reaches the stand-in, which answers unpaid about the product asked for.
        val purchase = """{"productId":"pro_1","purchaseToken":"token_1"}"""
        // Stays null until the callback runs, which is what the await below waits on.
        val checked = AtomicReference<Pair<Boolean, String>>()
        SayKit.checkInAppProduct(purchase) { paid, response -> checked.set(paid to response) }
        awaitUntil { checked.get() != null }
        // The purchase JSON is posted as the body unchanged, and single() also fails if more than
        // one check has been sent so far.
        assertEquals(purchase, server.requests("/purchases/check").single().body)
        assertFalse(checked.get().first)
        // The response is JSON whose "purchase" object echoes the product asked for.
        assertEquals("pro_1", JsonParser.parseString(checked.get().second).asJsonObject["purchase"].asJsonObject["productId"].asString)

        SayKit.trackInAppOffer("shop", "pack_2")
        awaitUntil { server.events().any { it.contains("inapp_offer") } }
        val offer = JsonParser.parseString(server.events().single { it.contains("inapp_offer") }).asJsonObject
        // The placement is sent as extra and the product id as extra2.
        assertEquals("shop" to "pack_2", offer["extra"].asString to offer["extra2"].asString)

        // A live request gets the stand-in's answer for its name and JSON.
        val live = AtomicReference<Pair<Boolean, String>>()
        SayKit.requestLiveServer("top scores", """{"level":3}""") { success, response -> live.set(success to response) }
        awaitUntil { live.get() != null }
        assertTrue(live.get().first)
        val answer = JsonParser.parseString(live.get().second).asJsonObject
        assertEquals("top scores", answer["name"].asString)
        // The request JSON arrives parsed, so level 3 comes back as a number.
        assertEquals(3, answer["request"].asJsonObject["level"].asInt)

        // No JSON posts an empty object and no name an empty one; a null callback is no fault.
        SayKit.checkInAppProduct(null, null)
        SayKit.requestLiveServer(null, null, null)
        // The counts include the first requests, so 2 means each null-argument call has arrived.
        awaitUntil { server.requests("/purchases/check").size == 2 && server.requests("/live").size == 2 }
        assertEquals("{}", server.requests("/purchases/check")[1].body)
        assertEquals("{}" to "", server.requests("/live")[1].let { it.body to it.param("name") })

        // With the server gone both callbacks still get an answer: unpaid, and no success.
        server.close()
        // Reset so the next await waits for fresh answers rather than the earlier ones.
        checked.set(null)
        live.set(null)
        SayKit.checkInAppProduct(purchase) { paid, response -> checked.set(paid to response) }
        SayKit.requestLiveServer("top scores", null) { success, response -> live.set(success to response) }
        // Both requests are in flight together before this wait.
        awaitUntil { checked.get() != null && live.get() != null }
        assertFalse(checked.get().first)
        // Only the flags are checked on failure; the response text is not.
        assertFalse(live.get().first)
    }
}
