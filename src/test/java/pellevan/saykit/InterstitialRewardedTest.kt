package pellevan.saykit

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.ads.MaxRewardedAd
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import pellevan.saykit.ads.AdInterstitialLostTracker
import pellevan.saykit.ads.AdManagerImpl
import pellevan.saykit.ads.CoroutineContextsImpl
import pellevan.saykit.ads.DebugLogger
import pellevan.saykit.ads.Flags
import pellevan.saykit.ads.FullscreenAdManager
import pellevan.saykit.ads.GameEventSinkImpl
import pellevan.saykit.ads.MaxMediator
import pellevan.saykit.ads.PlacementActive
import pellevan.saykit.ads.PopupTypeCustom
import pellevan.saykit.ads.SdkConfig
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.stubs.SdkServer
import java.time.Duration as Clock
import java.util.Collections
import kotlin.time.Duration

@RunWith(RobolectricTestRunner::class)
class InterstitialRewardedTest {
    private val config = """{"ads_settings": {"interstitial_ids": ["inter_a"], "rewarded_ids": ["rewarded_a"]},
        "ads_places": [{"place": "level_end", "group": "default", "status": "group"}, {"place": "shop", "group": "popup", "status": "group"},
            {"place": "menu", "status": "off"}, {"place": "bonus", "status": "free"}],
        "ads_groups": [{"group": "default"}, {"group": "popup", "popup_type": "custom"}]}"""

    @Test
    fun interstitialAndRewardedRunFromTheirCalls() {
        // Before init has started the ad units, ads are disabled: every check and show says no.
        assertFalse(isInterstitialAvailable("level_end") || showInterstitial("level_end") {} || isRewardedAvailable("bonus"))
        assertFalse(showRewarded("bonus") {} || isRewardedPlacementAvailable("bonus") || isInterstitialWithCustomPopup("shop"))
        SdkServer.start(config).use { server ->
            val activity = startActivity()
            SayKitCalls.attachActivity(activity)
            SayKitCalls.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            awaitUntil { SayKitCalls.initializer.state == SayKitInitState.Done && manager.enabled.value }
            val flows = listOf(getInterstitialDisplayedFlow(), getInterstitialRevenuePaidFlow(), getInterstitialShownFlow(),
                getRewardedDisplayedFlow(), getRewardedRevenuePaidFlow(), getRewardedShownFlow()).map(::collect)
            advance(5000)
            awaitUntil { isInterstitialAvailable("level_end") && isRewardedAvailable("bonus") }

            // Places and groups come from the config.
            assertTrue(isInterstitialWithCustomPopup("shop") && !isInterstitialWithCustomPopup("level_end"))
            assertTrue(isRewardedPlacementAvailable("bonus") && isRewardedPlacementAvailable(null) && !isRewardedPlacementAvailable("menu"))
            assertFalse(isInterstitialAvailable("menu") || showInterstitial("menu") {})

            // An interstitial shows over the activity, is clicked and closed; the callback runs once.
            val closes = Collections.synchronizedList(mutableListOf<String>())
            assertTrue(showInterstitial(" level_end ") { closes += "interstitial" })
            close(awaitAd(activity).also { it.performClick() })
            awaitUntil { closes.size == 1 && flows[2].size == 1 }
            assertEquals(SayKitAdDisplayedData(0.00126, "inter_a", "StandIn", "inter_a-1"), flows[0].single())
            assertEquals(SayKitAdRevenuePaidData("inter_a", 0.00126, "standin_inter_a"), flows[1].single())
            assertEquals("inter_a-1", (flows[2].single() as SayKitAdShownData).creativeId)
            awaitUntil { events(server, "interstitial_close").size == 1 }
            assertEquals(1, events(server, "interstitial_click").single().get("param1").asInt)

            // The reloaded ad doesn't show within a second of the last show.
            advance(500)
            awaitUntil { isInterstitialAvailable("level_end") }
            assertFalse(showInterstitial("level_end") {})
            advance(1000)
            assertTrue(showInterstitial("level_end") { closes += "interstitial" })
            close(awaitAd(activity))
            awaitUntil { closes.size == 2 }

            // A rewarded ad watched long enough rewards; one closed at once doesn't.
            assertTrue(showRewarded("bonus") { closes += "rewarded=$it" })
            val rewarded = awaitAd(activity)
            shadowOf(Looper.getMainLooper()).idleFor(Clock.ofMillis(MaxRewardedAd.REWARD_AFTER_MS))
            close(rewarded)
            awaitUntil { closes.size == 3 && flows[5].size == 1 }
            assertEquals("rewarded=true", closes[2])
            assertEquals("rewarded_a", (flows[3].single() as SayKitAdDisplayedData).adUnitId)
            assertEquals("rewarded_a", (flows[4].single() as SayKitAdRevenuePaidData).adUnitId)
            assertTrue(ads.interstitialLostTracker.rewardedShown)
            advance(2000)
            awaitUntil { isRewardedAvailable("bonus") }
            assertTrue(showRewarded("bonus") { closes += "rewarded=$it" })
            close(awaitAd(activity))
            awaitUntil { closes.size == 4 }
            assertEquals("rewarded=false", closes[3])

            // Where the config lets it, an interstitial that earns more stands in for the rewarded ad and rewards.
            SdkConfig.config = SdkConfig.parse(config.replace("{\"interstitial_ids\"",
                "{\"interstitial_reward_enabled\": true, \"interstitial_reward_times\": 1, \"interstitial_ids\""), "test")!!
            advance(2000)
            awaitUntil { isInterstitialAvailable("level_end") && isRewardedAvailable("bonus") }
            assertTrue(showRewarded("bonus") { closes += "rewarded=$it" })
            close(awaitAd(activity))
            awaitUntil { closes.size == 5 }
            assertEquals("rewarded=true", closes[4])
            assertEquals(3, flows[0].size)
            assertEquals(2, flows[3].size)

            // Offers, the lost tracker's reset at a level start, and the mediation debugger over the activity.
            runBlocking { trackInterstitialOffer("level_end", "x"); trackRewardedOffer("bonus", null) }
            awaitUntil { events(server, "interstitial_offer").size == 1 && events(server, "rewarded_offer").size == 1 }
            assertEquals("x", events(server, "interstitial_offer").single().get("extra2").asString)
            val lostTracker = (ServiceLocator2.eventSink.value as GameEventSinkImpl).dependencies.interstitialLostTracker as AdInterstitialLostTracker
            (lostTracker.dependencies.logger as DebugLogger).log("[AdInterstitialLostTracker][levelStarted]")
            lostTracker.reset()
            runBlocking { showMediationDebugger() }
            awaitUntil { activity.window.decorView.findViewWithTag<View>("MaxMediationDebugger") != null }
        }
    }

    private val manager get() = ServiceLocator2.adManager.value as AdManagerImpl
    private val ads get() = manager.dependencies
    private val fullscreen get() = manager.dependencies.fullscreenAdManager as FullscreenAdManager

    private fun advance(ms: Long) = ShadowSystemClock.advanceBy(Clock.ofMillis(ms))

    private fun collect(flow: Flow<Any>) = Collections.synchronizedList(mutableListOf<Any>()).also { list ->
        CoroutineScope(Dispatchers.Unconfined).launch { flow.collect { list += it } }
    }

    private fun awaitAd(activity: Activity): View {
        awaitUntil { activity.window.decorView.findViewWithTag<View>("MaxStandInAd") != null }
        return activity.window.decorView.findViewWithTag("MaxStandInAd")
    }

    private fun close(ad: View) {
        (ad as ViewGroup).getChildAt(0).performClick()
    }

    private fun events(server: SdkServer, name: String) =
        server.events().map { JsonParser.parseString(it).asJsonObject }.filter { it.get("name").asString == name }

    // The SayKit.kt bodies of the jobs.
    private fun getInterstitialDisplayedFlow(): Flow<SayKitAdDisplayedData> = fullscreen.interstitialDisplayedFlow

    private fun getInterstitialRevenuePaidFlow(): Flow<SayKitAdRevenuePaidData> = fullscreen.interstitialRevenuePaidFlow

    private fun getInterstitialShownFlow(): Flow<SayKitAdShownData> = fullscreen.interstitialShownFlow

    private fun getRewardedDisplayedFlow(): Flow<SayKitAdDisplayedData> = fullscreen.rewardedDisplayedFlow

    private fun getRewardedRevenuePaidFlow(): Flow<SayKitAdRevenuePaidData> = fullscreen.rewardedRevenuePaidFlow

    private fun getRewardedShownFlow(): Flow<SayKitAdShownData> = fullscreen.rewardedShownFlow

    private fun isInterstitialAvailable(place: String?): Boolean = when (manager.enabled.value) {
        false -> false
        true -> fullscreen.isInterstitialAvailable(place, Duration.ZERO)
    }

    private fun showInterstitial(place: String?, callback: SayKitInterstitialClosedCallback?): Boolean = when (manager.enabled.value) {
        false -> false
        true -> fullscreen.showInterstitial(place, Duration.ZERO, false, callback)
    }

    private fun showRewarded(place: String?, callback: SayKitRewardedClosedCallback?): Boolean = when (manager.enabled.value) {
        false -> false
        true -> fullscreen.showRewarded(place, false, callback)
    }

    private fun isInterstitialWithCustomPopup(place: String?): Boolean {
        if (manager.enabled.value) {
            val config = SdkConfig.config
            val key = when (place) {
                null -> "ad_interstitial_null"
                else -> place.trim().let { if (it.isEmpty()) "ad_interstitial_empty" else it }
            }
            val adsPlace = config.findAdsPlace(key)
            if (adsPlace != null) {
                return config.findAdsGroup(adsPlace.group)?.popupType is PopupTypeCustom
            }
        }
        return false
    }

    private fun isRewardedAvailable(place: String?): Boolean {
        if (manager.enabled.value) {
            val fullscreenAdManager = manager.dependencies.fullscreenAdManager as FullscreenAdManager
            val key = when (place) {
                null -> "ad_rewarded_null"
                else -> place.trim().let { if (it.isEmpty()) "ad_rewarded_empty" else it }
            }
            if (!fullscreenAdManager.isPlacementBlocked(key, true, Duration.ZERO)) {
                val maxMediator = fullscreenAdManager.dependencies.maxMediator as MaxMediator
                if (maxMediator.isRewardedReady()) {
                    return true
                }
                if (Flags.isSet(SdkConfig.config.ads_settings.interstitial_reward_enabled) &&
                    (fullscreenAdManager.dependencies.maxMediator as MaxMediator).isInterstitialReady(true)
                ) {
                    return true
                }
            }
        }
        return false
    }

    private fun isRewardedPlacementAvailable(place: String?): Boolean = when (manager.enabled.value) {
        false -> false
        true -> {
            val key = when (place) {
                null -> "ad_rewarded_null"
                else -> place.trim().let { if (it.isEmpty()) "ad_rewarded_empty" else it }
            }
            SdkConfig.config.findAdsPlace(key)?.status !is PlacementActive
        }
    }

    private val main get() = (ServiceLocator2.coroutineContexts.value as CoroutineContextsImpl).main.value + NonCancellable

    private suspend fun trackInterstitialOffer(place: String?, extra: String?) = withContext(main) { ServiceLocator2.adManager.value.trackInterstitialOffer(place, extra) }

    private suspend fun trackRewardedOffer(place: String?, extra: String?) = withContext(main) { ServiceLocator2.adManager.value.trackRewardedOffer(place, extra) }

    private suspend fun showMediationDebugger() = withContext(main) { ServiceLocator2.adManager.value.showMediationDebugger() }
}
