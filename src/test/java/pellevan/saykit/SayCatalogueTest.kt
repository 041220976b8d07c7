/*
 * Drives the catalogue end to end against a local SdkServer: init with a runtime flag, a show
 * whose WebView page is closed through its own link, a second show with its own callback, then
 * offer tracking against a live server and then a closed one. Each step waits with awaitUntil,
 * which idles the main looper between checks, so asynchronous requests and callbacks land before
 * the asserts. The closing asserts read the events the server received for the cache flag, the
 * shown and closed events and the failed offer.
 */
package pellevan.saykit

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import pellevan.saykit.ads.SayKitConfigHolder
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.stubs.SdkServer
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SayCatalogueTest {
    @Test
    fun showOpensThePlacementsCatalogueAndTrackOfferReachesTheServer() {
        // The runtime flag 1 set here shows up twice below: as disable_cache=true on the init
        // request and as param1 1 of sk_catalogue_cache. The use block closes the server at the
        // end even if an assert fails.
        SdkServer.start("""{"runtime":{"disable_say_catalogue_cache":1}}""").use { server ->
            SayKit.attachActivity(startActivity())
            SayKit.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            awaitUntil { SayKit.getInitState() == SayKitInitState.Done }
            // Init's catalogue request carries the config's flag.
            awaitUntil { server.requests("/catalogue/init").isNotEmpty() }
            assertEquals("true", server.requests("/catalogue/init")[0].param("disable_cache"))

            val shown = CopyOnWriteArrayList<String>()
            // CopyOnWriteArrayList lets the callback add while the test thread reads the list in
            // awaitUntil.
            SayKit.NonPublic.SayCatalogue.show("shop", """{"tab":"coins"}""", SayKitSayCatalogShownCallback { shown += it })
            awaitUntil { shown.isNotEmpty() }
            assertEquals(listOf("shop"), shown)
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            // The page's WebView is taken as the first child of the dialog's content view, so a
            // change to that layout breaks the cast.
            val web = dialog.window!!.decorView.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            // tapLink returns the page HTML, which echoes the placement and the JSON params given
            // to show.
            val html = tapLink(web, "Close")
            assertTrue(html.contains("Catalogue shop") && html.contains("""{"tab":"coins"}"""))
            // Following the Close link dismisses the dialog at once.
            assertFalse(dialog.isShowing)
            shadowOf(Looper.getMainLooper()).idle() // runs the dialog's dismiss listener
            // A later show calls back its own callback alone.
            val later = CopyOnWriteArrayList<String>()
            // Null params are accepted.
            SayKit.NonPublic.SayCatalogue.show("offers", null, SayKitSayCatalogShownCallback { later += it })
            awaitUntil { later.isNotEmpty() }
            ShadowDialog.getLatestDialog().dismiss()
            shadowOf(Looper.getMainLooper()).idle()
            // The first list still holds only "shop", so the second show reached only its own
            // callback.
            assertEquals(listOf("shop") to listOf("offers"), shown to later)

            SayKit.NonPublic.SayCatalogue.trackOffer("menu")
            awaitUntil { server.requests("/catalogue/offer").isNotEmpty() }
            // The offer's source travels as the "source" query parameter.
            assertEquals("menu", server.requests("/catalogue/offer")[0].param("source"))

            // An offer the catalogue server doesn't answer is tracked as sk_exception (the events server stays).
            val down = SdkServer.start("{}").apply { close() }.url()
            (ServiceLocator2.localConfig.value as SayKitConfigHolder).config = SayKitConfig(serverUrl = down)
            // The config now points at the URL of a server closed on the line above, so this offer
            // request cannot connect.
            SayKit.NonPublic.SayCatalogue.trackOffer("menu")
            // The error event carries the unreachable URL, which tells it apart from any other
            // sk_exception.
            awaitUntil { server.events().any { it.contains("sk_exception") && it.contains(down) } }
            val events = server.events()
            assertTrue(events.any { it.contains("\"name\":\"sk_catalogue_cache\"") && it.contains("\"param1\":1") })
            // Both the shown and the closed event name the first placement, "shop", as their
            // extra.
            listOf("catalogue_shown", "catalogue_closed").forEach { name ->
                assertTrue(events.any { it.contains("\"name\":\"$name\"") && it.contains("\"extra\":\"shop\"") })
            }
        }
    }
}
