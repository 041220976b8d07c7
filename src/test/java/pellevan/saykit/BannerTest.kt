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
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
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
import pellevan.saykit.ads.BannerManager
import pellevan.saykit.ads.BannerSizeCalculator
import pellevan.saykit.ads.CoroutineContextsImpl
import pellevan.saykit.ads.MaxMediator
import pellevan.saykit.ads.PremiumManagerImpl
import pellevan.saykit.ads.SdkConfig
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.stubs.SdkServer
import java.util.Collections
import kotlin.math.max

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "440dpi")
class BannerTest {
    private val config = """{"ads_settings": {"banner_ids": ["banner_1"], "banner_bg_padding": 10, "banner_bg_color": "#FF202020"}}"""

    @Test
    fun bannerRunsFromItsCalls() {
        assertEquals(-1, getBackgroundBannerSize())
        SdkServer.start(config).use { server ->
            val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
            val activity = controller.get()
            SayKitCalls.attachActivity(activity)
            controller.start().postCreate(null).resume().visible()
            SayKitCalls.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            awaitUntil { SayKitCalls.initializer.state == SayKitInitState.Done && manager.enabled.value && manager.bannerLoaded.value }
            // (10 dp padding + 50 dp banner) at 440 dpi.
            assertEquals(165, getBackgroundBannerSize())
            val flows = listOf(getBannerDisplayedFlow(), getBannerRevenuePaidFlow(), getBannerShownFlow()).map(::collect)
            ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(10))

            // Premium, or a banner the config disables, keeps it hidden.
            val premium = ServiceLocator2.premiumManager.value as PremiumManagerImpl
            runBlocking { premium.enablePremium() }
            runBlocking { showBanner() }
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(banner(activity))
            SdkConfig.config = SdkConfig.parse(config.replace("{\"banner_ids\"", "{\"banner_disabled\": true, \"banner_ids\""), "test")!!
            runBlocking { premium.disablePremium() }
            runBlocking { showBanner() }
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(banner(activity))
            SdkConfig.config = SdkConfig.parse(config, "test")!!

            // Shown: at the bottom of the activity in its padded background; it is clicked, and the flows emit.
            runBlocking { showBanner() }
            awaitUntil { banner(activity) != null && flows[2].size == 1 }
            val view = banner(activity)!!
            assertEquals(137, view.layoutParams.height)
            assertEquals(165, (view.parent as View).layoutParams.height)
            view.performClick()
            assertEquals(SayKitAdDisplayedData(0.0019, "banner_1", "StandIn", "banner_1-1"), flows[0].single())
            assertEquals(SayKitAdRevenuePaidData("banner_1", 0.0019, "standin_banner_1"), flows[1].single())
            assertEquals("banner_1-1", (flows[2].single() as SayKitAdShownData).creativeId)
            awaitUntil { listOf("banner_loaded", "banner_imp", "banner_click").all { events(server, it).size == 1 } }
            assertEquals("banner", events(server, "banner_imp").single().get("extra2").asString)

            // Hidden: off the activity; hide_banner goes at most once a minute.
            ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(60))
            runBlocking { hideBanner() }
            awaitUntil { banner(activity) == null && events(server, "hide_banner").size == 1 }
        }
    }

    private val manager get() = ServiceLocator2.adManager.value as AdManagerImpl

    private fun banner(activity: Activity): MaxAdView? = activity.findViewById<ViewGroup>(android.R.id.content)!!.children
        .firstNotNullOfOrNull { (it as? ViewGroup)?.getChildAt(0) as? MaxAdView }

    private fun collect(flow: Flow<Any>) = Collections.synchronizedList(mutableListOf<Any>()).also { list ->
        CoroutineScope(Dispatchers.Unconfined).launch { flow.collect { list += it } }
    }

    private fun events(server: SdkServer, name: String) =
        server.events().map { JsonParser.parseString(it).asJsonObject }.filter { it.get("name").asString == name }

    // The SayKit.kt bodies of the jobs.
    private fun getBackgroundBannerSize(): Int {
        val manager = ServiceLocator2.adManager.value as AdManagerImpl
        return when (manager.enabled.value) {
            false -> -1
            true -> {
                val calculator = (manager.dependencies.bannerManager as BannerManager)
                    .dependencies.bannerSizeCalculator as BannerSizeCalculator
                val bannerBgPadding = SdkConfig.config.ads_settings.banner_bg_padding
                val bannerHeight = max((calculator.dependencies.maxMediator as MaxMediator).bannerFormat.value.size.height, 0)
                val heightDp = max(0, bannerBgPadding) + bannerHeight
                calculator.dependencies.systemInfo.calculateScreen().dpi * heightDp / 160
            }
        }
    }

    private fun getBannerDisplayedFlow(): Flow<SayKitAdDisplayedData> = (manager.dependencies.bannerManager as BannerManager).displayedFlow

    private fun getBannerRevenuePaidFlow(): Flow<SayKitAdRevenuePaidData> = (manager.dependencies.bannerManager as BannerManager).revenuePaidFlow

    private fun getBannerShownFlow(): Flow<SayKitAdShownData> = (manager.dependencies.bannerManager as BannerManager).shownFlow

    private val main get() = (ServiceLocator2.coroutineContexts.value as CoroutineContextsImpl).main.value + NonCancellable

    private suspend fun showBanner() = withContext(main) { ServiceLocator2.adManager.value.showBanner() }

    private suspend fun hideBanner() = withContext(main) { ServiceLocator2.adManager.value.hideBanner() }
}
