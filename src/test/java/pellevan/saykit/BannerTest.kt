/*
 * Drives one banner on a 440 dpi screen: the reported background size, the cases that keep it
 * hidden, the view placed on show, its events and flows, and the throttled hide event. Config
 * changes are made by assigning a parsed variant of the test config to SdkConfig.config, which
 * later calls read, and ShadowSystemClock moves time past the banner's time gates.
 */
package pellevan.saykit

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.activity.ComponentActivity
import com.applovin.mediation.ads.MaxAdView
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import pellevan.saykit.ads.AdManagerImpl
import pellevan.saykit.ads.SdkConfig
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.stubs.SdkServer
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "440dpi")
class BannerTest {
    /**
     * One banner id, a 10 dp background padding and a background colour; the test makes variants
     * by replacing text in this string.
     */
    private val config = """{"ads_settings": {"banner_ids": ["banner_1"], "banner_bg_padding": 10, "banner_bg_color": "#FF202020"}}"""

    @Test
    fun bannerRunsFromItsCalls() {
        // Ads disabled before init: no size.
        assertEquals(-1, SayKit.getBackgroundBannerSize())
        SdkServer.start(config).use { server ->
            val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
            val activity = controller.get()
            SayKit.attachActivity(activity)
            // The activity is then driven to visible, giving the banner a content view to be added
            // to.
            controller.start().postCreate(null).resume().visible()
            SayKit.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            val manager = ServiceLocator2.adManager.value as AdManagerImpl
            // The size checks and shows below expect ads enabled and a banner already loaded.
            awaitUntil { SayKit.getInitState() == SayKitInitState.Done && manager.enabled.value && manager.bannerLoaded.value }
            // (10 dp padding + 50 dp banner) at 440 dpi; a negative padding counts as none.
            assertEquals(165, SayKit.getBackgroundBannerSize())
            SdkConfig.config = SdkConfig.parse(config.replace("10,", "-5,"), "test")!!
            // Without padding only the 50 dp banner counts: 50 × 440 / 160 = 137.5, truncated to
            // 137; with it, 60 × 2.75 = 165.
            assertEquals(137, SayKit.getBackgroundBannerSize())
            SdkConfig.config = SdkConfig.parse(config, "test")!!
            // Collected before the banner shows, so each flow's single emission is caught.
            val flows = listOf(SayKit.getBannerDisplayedFlow(), SayKit.getBannerRevenuePaidFlow(), SayKit.getBannerShownFlow()).map(::collect)
            // Moves past the 10 second delay after the SDK's start, before which banners are not
            // shown.
            ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(10))

            // Premium, or a banner the config disables, keeps it hidden.
            runBlocking { SayKit.enablePremium() }
            runBlocking { SayKit.showBanner() }
            // Runs the posted main-thread work, so a banner view would be found here had one been
            // added.
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(banner(activity))
            // The same config with banner_disabled true; premium is turned off next, so only the
            // flag keeps the banner hidden.
            SdkConfig.config = SdkConfig.parse(config.replace("{\"banner_ids\"", "{\"banner_disabled\": true, \"banner_ids\""), "test")!!
            runBlocking { SayKit.disablePremium() }
            runBlocking { SayKit.showBanner() }
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(banner(activity))
            SdkConfig.config = SdkConfig.parse(config, "test")!!

            // Shown: at the bottom of the activity in its padded background; it is clicked, and the flows emit.
            runBlocking { SayKit.showBanner() }
            awaitUntil { banner(activity) != null && flows.all { it.size == 1 } }
            val view = banner(activity)!!
            // The banner view is 50 dp high and its background parent adds the padding: 137 and
            // 165 px.
            assertEquals(137, view.layoutParams.height)
            assertEquals(165, (view.parent as View).layoutParams.height)
            // The click produces the banner_click event checked below.
            view.performClick()
            assertEquals(SayKitAdDisplayedData(0.0019, "banner_1", "StandIn", "banner_1-1"), flows[0].single())
            assertEquals(SayKitAdRevenuePaidData("banner_1", 0.0019, "standin_banner_1"), flows[1].single())
            assertEquals("banner_1-1", (flows[2].single() as SayKitAdShownData).creativeId)
            awaitUntil { listOf("banner_loaded", "banner_imp", "banner_click").all { events(server, it).size == 1 } }
            assertEquals("banner", events(server, "banner_imp").single().get("extra2").asString)

            // Hidden: off the activity; hide_banner goes at most once a minute (a later event marks the queue's end).
            ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(60))
            runBlocking { SayKit.hideBanner() }
            awaitUntil { banner(activity) == null && events(server, "hide_banner").size == 1 }
            runBlocking { SayKit.showBanner() }
            awaitUntil { banner(activity) != null }
            // This second hide falls within the same minute, so it sends no hide_banner.
            runBlocking { SayKit.hideBanner() }
            SayKit.trackEvent("after_hide")
            awaitUntil { banner(activity) == null && events(server, "after_hide").size == 1 }
            assertEquals(1, events(server, "hide_banner").size)
        }
    }

    /**
     * The banner is the first child of a background ViewGroup in the content view; null once that
     * container is gone.
     */
    private fun banner(activity: Activity): MaxAdView? = activity.findViewById<ViewGroup>(android.R.id.content)!!.children
        .firstNotNullOfOrNull { (it as? ViewGroup)?.getChildAt(0) as? MaxAdView }

    /**
     * Unconfined starts collecting at once in the caller; the list is synchronized because
     * emissions can arrive on other threads.
     */
    private fun collect(flow: Flow<Any>) = Collections.synchronizedList(mutableListOf<Any>()).also { list ->
        CoroutineScope(Dispatchers.Unconfined).launch { flow.collect { list += it } }
    }

    /**
     * Reads the received events once without waiting, so the test wraps its checks in awaitUntil.
     */
    private fun events(server: SdkServer, name: String) =
        server.events().map { JsonParser.parseString(it).asJsonObject }.filter { it.get("name").asString == name }
}
