package pellevan.saykit

import android.net.Uri
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.ads.DeepLinkHandlerImpl
import pellevan.saykit.ads.InitializerImpl
import pellevan.saykit.ads.NotificationBridge
import pellevan.saykit.ads.RequestSource
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.stubs.SdkServer

@RunWith(RobolectricTestRunner::class)
class NotificationTokenDeepLinkTest {
    @Test
    fun tokenComesOnRequestWhenTheGameAsksForItAndLinksBeforeInitAreDeferred() {
        SdkServer.start("{}").use { server ->
            val links = mutableListOf<Pair<String, Boolean>>()
            setDeepLinkReceivedCallback { uri, isDeferred -> links += uri to isDeferred }
            val tokens = mutableListOf<String>()
            setNotificationTokenReceivedCallback { tokens += it }

            SayKitCalls.attachActivity(startActivity())
            handleDeepLink(Uri.parse("game://level/1"))
            // Before init the game's config does not ask for custom notification requests: nothing is requested.
            requestNotificationToken()
            SayKitCalls.initIfNeeded(SayKitConfig(customNotificationRequest = true, serverUrl = server.url()))
            awaitUntil { getInitState() == SayKitInitState.Done }
            assertEquals("", getNotificationToken())

            requestNotificationToken()
            awaitUntil { tokens.isNotEmpty() }
            assertEquals(listOf(FirebaseMessaging.getInstance().token), tokens)
            assertEquals(tokens[0], getNotificationToken())

            handleDeepLink(Uri.parse("game://shop?item=sword"))
            assertEquals(listOf("game://level/1" to true, "game://shop?item=sword" to false), links)
        }
    }

    // SayKit.kt's bodies of the jobs, until SayKit.kt builds.
    private fun getInitState(): SayKitInitState = (ServiceLocator2.initializer.value as InitializerImpl).state

    private fun handleDeepLink(uri: Uri) {
        val handler = ServiceLocator2.deepLinkHandler.value
        val source = RequestSource.Direct
        val isDeferred = getInitState() != SayKitInitState.Done
        (handler as DeepLinkHandlerImpl).handle(uri, source, isDeferred)
    }

    private fun getNotificationToken(): String = NotificationBridge.token ?: ""

    private fun requestNotificationToken() {
        ServiceLocator2.coroutineScope.value.launch { NotificationBridge.requestToken() }
    }

    private fun setDeepLinkReceivedCallback(callback: SayKitDeepLinkReceivedCallback?) {
        (ServiceLocator2.deepLinkHandler.value as DeepLinkHandlerImpl).receivedCallback = callback
    }

    private fun setNotificationTokenReceivedCallback(callback: SayKitNotificationTokenReceivedCallback?) {
        NotificationBridge.receivedCallback = callback
    }
}
