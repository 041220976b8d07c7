/*
 * Tests the support page flow: openSupportPage returns an id, the game activity starts
 * SupportPageActivity for a result, and the callback gets that id with whether an issue was
 * submitted only once the game receives the result. Robolectric does not launch started
 * activities, so awaitPage builds the page from the recorded intent and the test hands the page's
 * result back to the game. tapLink, defined here, is shared with the catalogue test.
 */
package pellevan.saykit

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pellevan.saykit.ads.SupportPageActivity
import pellevan.saykit.stubs.SdkServer
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/** Taps the link of the page the WebView loaded whose text is given, as a user would. */
fun tapLink(webView: WebView, text: String): String {
    // The shadow WebView renders nothing, so the HTML is fetched from the URL it last loaded.
    val html = URL(shadowOf(webView).lastLoadedUrl).readText()
    // The text goes into the pattern as is, and a missing link throws NullPointerException at !!.
    val link = Regex("""<a href="([^"]+)">$text</a>""").find(html)!!.groupValues[1]
    @Suppress("DEPRECATION")
    shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link)
    return html
}

@RunWith(RobolectricTestRunner::class)
class SupportPageTest {
    @Test
    fun openReturnsTheIdAndClosingThePageCallsBackWithItAndTheResult() {
        SdkServer.start("{}").use { server ->
            val game = startActivity()
            SayKit.attachActivity(game)
            SayKit.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            awaitUntil { SayKit.getInitState() == SayKitInitState.Done }
            val results = CopyOnWriteArrayList<Pair<String, Boolean>>()
            val callback = SayKitSupportCallback { id, submitted -> results += id to submitted }

            val id = SayKit.openSupportPage("level=3", callback)
            val (request, page) = awaitPage(game)
            // Submit finishes the page with a result.
            val html = tapLink(page.findViewById<WebView>(R.id.sk_web_view)!!, "Submit")
            assertTrue(html.contains("Request $id") && html.contains("level=3"))
            // The callback is not yet called: it waits for the result to reach the game.
            assertTrue(page.isFinishing && results.isEmpty())
            // Delivers the page's result code and intent to the game as onActivityResult.
            shadowOf(game).receiveResult(request, shadowOf(page).resultCode, shadowOf(page).resultIntent)
            awaitUntil { results.isNotEmpty() }
            assertEquals(listOf(id to true), results)

            // Back closes the page without a submitted issue.
            val second = SayKit.openSupportPage(null, callback)
            val (request2, page2) = awaitPage(game)
            @Suppress("DEPRECATION")
            page2.onBackPressed()
            assertEquals(Activity.RESULT_CANCELED, shadowOf(page2).resultCode)
            // Back gives no result data, so null is delivered.
            shadowOf(game).receiveResult(request2, Activity.RESULT_CANCELED, null)
            awaitUntil { results.size == 2 }
            // The second id arrives with false, since nothing was submitted.
            assertEquals(second to false, results[1])
        }
    }

    /** The support page the game's activity started for a result, created and shown. */
    private fun awaitPage(game: ComponentActivity): Pair<Intent, SupportPageActivity> {
        var started: Intent? = null
        // nextStartedActivityForResult removes the entry it returns, so each call sees the next
        // page started.
        awaitUntil { shadowOf(game).nextStartedActivityForResult?.intent?.also { started = it } != null }
        assertEquals(SupportPageActivity::class.java.name, started!!.component!!.className)
        // setup() takes the page through create, start, postCreate, resume and visible.
        return started!! to Robolectric.buildActivity(SupportPageActivity::class.java, started).setup().get()
    }
}
