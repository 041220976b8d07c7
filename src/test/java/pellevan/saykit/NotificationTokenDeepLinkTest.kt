/*
 * Covers how SayKit passes deep links and the Firebase messaging token to the game's callbacks.
 * The callbacks are set first. A link handled before init is delivered with isDeferred true and a
 * later one with false. The token is fetched only on a request made after init with
 * customNotificationRequest set. Setting both callbacks to null stops further delivery.
 */
package pellevan.saykit

import android.net.Uri
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.stubs.SdkServer

@RunWith(RobolectricTestRunner::class)
class NotificationTokenDeepLinkTest {
    @Test
    fun tokenComesOnRequestWhenTheGameAsksForItAndLinksBeforeInitAreDeferred() {
        SdkServer.start("{}").use { server ->
            val links = mutableListOf<Pair<String, Boolean>>()
            SayKit.Callbacks.setDeepLinkReceivedCallback { uri, isDeferred -> links += uri to isDeferred }
            val tokens = mutableListOf<String>()
            SayKit.Callbacks.setNotificationTokenReceivedCallback { tokens += it }

            SayKit.attachActivity(startActivity())
            SayKit.handleDeepLink(Uri.parse("game://level/1"))
            // Before init the game's config does not ask for custom notification requests: nothing is requested.
            SayKit.requestNotificationToken()
            SayKit.initIfNeeded(SayKitConfig(customNotificationRequest = true, serverUrl = server.url()))
            awaitUntil { SayKit.getInitState() == SayKitInitState.Done }
            // The early request fetched no token, so the stored token is still empty.
            assertEquals("", SayKit.getNotificationToken())

            SayKit.requestNotificationToken()
            awaitUntil { tokens.isNotEmpty() }
            // The delivered token is the one FirebaseMessaging's instance holds.
            assertEquals(listOf(FirebaseMessaging.getInstance().token), tokens)
            assertEquals(tokens[0], SayKit.getNotificationToken())

            SayKit.handleDeepLink(Uri.parse("game://shop?item=sword"))
            // The early link has reached the callback by now, marked deferred, ahead of the later
            // one.
            assertEquals(listOf("game://level/1" to true, "game://shop?item=sword" to false), links)

            // A null callback clears the one set before.
            SayKit.Callbacks.setDeepLinkReceivedCallback(null)
            SayKit.Callbacks.setNotificationTokenReceivedCallback(null)
            SayKit.handleDeepLink(Uri.parse("game://again"))
            SayKit.requestNotificationToken()
            // Launching and joining an empty job on SayKit's scope lets the counts be read only
            // after that job has run.
            runBlocking { ServiceLocator2.coroutineScope.value.launch {}.join() }
            // The counts stay at 2 links and 1 token.
            assertEquals(listOf(2, 1), listOf(links.size, tokens.size))
        }
    }
}
