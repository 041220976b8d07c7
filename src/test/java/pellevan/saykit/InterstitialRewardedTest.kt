/*
 * Drives SayKit's interstitial and rewarded calls against the ad config in config, first before
 * init, when every check refuses, then through a full session with the local SdkServer. The clock
 * is moved through ShadowSystemClock by advance, so the one-second gap between shows, the popup
 * group's 30 s skip window and the reward timeout are crossed in steps rather than waited out. Ads
 * appear as views tagged MaxStandInAd on the activity: awaitAd finds one and close clicks its
 * first child. The six flows are collected before any show into lists indexed 0 to 5, and server
 * events are read back through events.
 */
package pellevan.saykit

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.ads.MaxRewardedAd
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import pellevan.saykit.SayKit.isInterstitialAvailable
import pellevan.saykit.SayKit.isInterstitialWithCustomPopup
import pellevan.saykit.SayKit.isRewardedAvailable
import pellevan.saykit.SayKit.isRewardedPlacementAvailable
import pellevan.saykit.SayKit.showInterstitial
import pellevan.saykit.SayKit.showRewarded
import pellevan.saykit.ads.AdManagerImpl
import pellevan.saykit.ads.SdkConfig
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.stubs.SdkServer
import java.time.Duration as Clock
import java.util.Collections
import kotlin.time.Duration.Companion.seconds

@RunWith(RobolectricTestRunner::class)
class InterstitialRewardedTest {
    // "shop"'s group skips its first 30 s; the null and blank places are named by SayKit's fixed names.
    private val config = """{"ads_settings": {"interstitial_ids": ["inter_a"], "rewarded_ids": ["rewarded_a"]},
        "ads_places": [{"place": "level_end", "group": "default", "status": "group"}, {"place": "shop", "group": "popup", "status": "group"},
            {"place": "menu", "status": "off"}, {"place": "bonus", "status": "free"}, {"place": "ad_interstitial_null", "group": "popup", "status": "group"},
            {"place": "ad_interstitial_empty", "group": "default", "status": "off"}, {"place": "ad_rewarded_empty", "status": "off"}],
        "ads_groups": [{"group": "default"}, {"group": "popup", "popup_type": "custom", "skip_after_start": 30}]}"""

    @Test
    fun interstitialAndRewardedRunFromTheirCalls() {
        // Before init has started the ad units, ads are disabled: every check and show says no.
        assertFalse(isInterstitialAvailable("level_end") || isInterstitialAvailable("level_end", 30.seconds) || isInterstitialWithCustomPopup("shop"))
        assertFalse(showInterstitial("level_end") {} || showInterstitial("level_end", 30.seconds) {})
        assertFalse(isRewardedAvailable("bonus") || isRewardedPlacementAvailable("bonus") || showRewarded("bonus") {})
        SdkServer.start(config).use { server ->
            val activity = startActivity()
            SayKit.attachActivity(activity)
            SayKit.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            // The cast reaches the enabled flag, which the wait below needs alongside the init
            // state before any ad check can pass.
            val manager = ServiceLocator2.adManager.value as AdManagerImpl
            awaitUntil { SayKit.getInitState() == SayKitInitState.Done && manager.enabled.value }
            // Collected before any show so that no emission is missed. Indexes 0 to 2 hold the
            // interstitial's displayed, revenue and shown items, and 3 to 5 hold the rewarded
            // ones.
            val flows = listOf(SayKit.getInterstitialDisplayedFlow(), SayKit.getInterstitialRevenuePaidFlow(), SayKit.getInterstitialShownFlow(),
                SayKit.getRewardedDisplayedFlow(), SayKit.getRewardedRevenuePaidFlow(), SayKit.getRewardedShownFlow()).map(::collect)
            // Moves the clock 5 s before waiting for both ad types to load.
            advance(5000)
            awaitUntil { isInterstitialAvailable("level_end") && isRewardedAvailable("bonus") }

            // Places and groups come from the config: a null place is "ad_interstitial_null" / "ad_rewarded_null",
            // a blank one "ad_interstitial_empty" / "ad_rewarded_empty", and others are trimmed.
            assertTrue(isInterstitialWithCustomPopup(" shop ") && isInterstitialWithCustomPopup(null))
            // " " maps to ad_interstitial_empty, which is in group default; level_end is in
            // default too, and "unknown" is not in the config at all.
            assertFalse(isInterstitialWithCustomPopup(" ") || isInterstitialWithCustomPopup("level_end") || isInterstitialWithCustomPopup("unknown"))
            assertTrue(isRewardedPlacementAvailable("bonus") && isRewardedPlacementAvailable(null) && !isRewardedPlacementAvailable("menu"))
            // ad_rewarded_null is absent from the config, yet it is available, while " " maps to
            // ad_rewarded_empty, whose status is off.
            assertTrue(isRewardedAvailable(null) && !isRewardedAvailable(" ") && !isRewardedPlacementAvailable(""))
            assertFalse(isInterstitialAvailable(null) || isInterstitialAvailable(" ") || isInterstitialAvailable("menu") || showInterstitial("menu") {})
            // The countdown shortens "shop"'s skip window.
            assertTrue(!isInterstitialAvailable("shop") && isInterstitialAvailable("shop", 30.seconds))

            // An interstitial shows over the activity, is clicked and closed; the callback runs once.
            val closes = Collections.synchronizedList(mutableListOf<String>())
            assertTrue(showInterstitial(" level_end ") { closes += "interstitial" })
            // The click comes before the close so that the interstitial_click event is sent for
            // this show; close then dismisses the ad and runs the callback.
            close(awaitAd(activity).also { it.performClick() })
            awaitUntil { closes.size == 1 && flows[2].size == 1 }
            // The expected revenue, network and creative are the values the ad SDK on the test
            // classpath reports for inter_a.
            assertEquals(SayKitAdDisplayedData(0.00126, "inter_a", "StandIn", "inter_a-1"), flows[0].single())
            assertEquals(SayKitAdRevenuePaidData("inter_a", 0.00126, "standin_inter_a"), flows[1].single())
            assertEquals("inter_a-1", (flows[2].single() as SayKitAdShownData).creativeId)
            awaitUntil { events(server, "interstitial_close").size == 1 }
            // param1 of interstitial_click is 1 after the single click.
            assertEquals(1, events(server, "interstitial_click").single().get("param1").asInt)

            // The reloaded ad doesn't show within a second of the last show, nor in "shop"'s skip window but with the countdown.
            advance(500)
            awaitUntil { isInterstitialAvailable("level_end") }
            // Only 500 ms have passed since the last show, under the one-second gap, so the ad is
            // refused even though it is available.
            assertFalse(showInterstitial("level_end") {})
            advance(1000)
            // 1.5 s after the last show the gap is passed, but "shop" is still inside its 30 s
            // window.
            assertFalse(showInterstitial("shop") {})
            assertTrue(showInterstitial("shop", 30.seconds) { closes += "interstitial" })
            close(awaitAd(activity))
            awaitUntil { closes.size == 2 }

            // A rewarded ad watched long enough rewards; one closed at once doesn't.
            assertTrue(showRewarded("bonus") { closes += "rewarded=$it" })
            val rewarded = awaitAd(activity)
            // Idles the main looper for REWARD_AFTER_MS so that the ad grants its reward before it
            // is closed.
            shadowOf(Looper.getMainLooper()).idleFor(Clock.ofMillis(MaxRewardedAd.REWARD_AFTER_MS))
            close(rewarded)
            awaitUntil { closes.size == 3 && flows[5].size == 1 }
            assertEquals("rewarded=true", closes[2])
            assertEquals("rewarded_a", (flows[3].single() as SayKitAdDisplayedData).adUnitId)
            assertEquals("rewarded_a", (flows[4].single() as SayKitAdRevenuePaidData).adUnitId)
            // Showing a rewarded ad is recorded in the interstitialLostTracker.
            assertTrue(manager.dependencies.interstitialLostTracker.rewardedShown)
            // 2 s on, the rewarded ad has time to reload before the next show.
            advance(2000)
            awaitUntil { isRewardedAvailable("bonus") }
            // A callback that throws is caught and tracked.
            assertTrue(showRewarded("bonus") { closes += "rewarded=$it"; error("game fault") })
            close(awaitAd(activity))
            awaitUntil { closes.size == 4 && events(server, "sk_exception").isNotEmpty() }
            assertEquals("rewarded=false", closes[3])
            assertEquals("game fault", events(server, "sk_exception").single().get("extra2").asString)

            // Where the config lets it, an interstitial that earns more stands in for the rewarded ad and rewards
            // once 30 s have passed since the last interstitial; one within them doesn't.
            SdkConfig.config = SdkConfig.parse(config.replace("{\"interstitial_ids\"", "{\"interstitial_reward_enabled\": true, " +
                "\"interstitial_reward_times\": 2, \"interstitial_reward_timeout\": 30, \"interstitial_ids\""), "test")!!
            // 30 s on, the last interstitial lies outside the timeout, so the interstitial shown
            // for the next rewarded call rewards.
            advance(30_000)
            awaitUntil { isInterstitialAvailable("level_end") && isRewardedAvailable("bonus") }
            assertTrue(showRewarded("bonus") { closes += "rewarded=$it" })
            close(awaitAd(activity))
            awaitUntil { closes.size == 5 }
            advance(2000)
            awaitUntil { isInterstitialAvailable("level_end") }
            // Only about 2 s after the previous interstitial, inside the 30 s timeout, so this
            // show ends with false.
            assertTrue(showRewarded("bonus") { closes += "rewarded=$it" })
            close(awaitAd(activity))
            awaitUntil { closes.size == 6 }
            assertEquals(listOf("rewarded=true", "rewarded=false"), closes.drop(4))
            // Four interstitial displays in total: two normal shows and two in place of rewarded
            // ads, while the rewarded flow keeps its earlier 2.
            assertEquals(4, flows[0].size)
            assertEquals(2, flows[3].size)

            // Offers, and the mediation debugger over the activity.
            runBlocking { SayKit.trackInterstitialOffer("level_end", "x"); SayKit.trackRewardedOffer("bonus", null) }
            awaitUntil { events(server, "interstitial_offer").size == 1 && events(server, "rewarded_offer").size == 1 }
            assertEquals("x", events(server, "interstitial_offer").single().get("extra2").asString)
            assertEquals("bonus", events(server, "rewarded_offer").single().get("extra").asString)
            runBlocking { SayKit.Debug.showMediationDebugger() }
            awaitUntil { activity.window.decorView.findViewWithTag<View>("MaxMediationDebugger") != null }
        }
    }

    /**
     * Clock is java.time.Duration under another name, so that it does not clash with kotlin.time's
     * seconds used for countdowns.
     */
    private fun advance(ms: Long) = ShadowSystemClock.advanceBy(Clock.ofMillis(ms))

    /**
     * The Unconfined dispatcher starts collecting at once in the caller, so no early emission is
     * missed. The scope is never cancelled, and the list is synchronized because emissions may
     * come from other threads.
     */
    private fun collect(flow: Flow<Any>) = Collections.synchronizedList(mutableListOf<Any>()).also { list ->
        CoroutineScope(Dispatchers.Unconfined).launch { flow.collect { list += it } }
    }

    /**
     * Waits for a tagged view to be attached, then looks it up again to return it.
     */
    private fun awaitAd(activity: Activity): View {
        awaitUntil { activity.window.decorView.findViewWithTag<View>("MaxStandInAd") != null }
        return activity.window.decorView.findViewWithTag("MaxStandInAd")
    }

    /**
     * The ad view is cast to ViewGroup and its first child is clicked to close it.
     */
    private fun close(ad: View) {
        (ad as ViewGroup).getChildAt(0).performClick()
    }

    /**
     * Parses every event the server received and keeps those with the given name, in arrival
     * order.
     */
    private fun events(server: SdkServer, name: String) =
        server.events().map { JsonParser.parseString(it).asJsonObject }.filter { it.get("name").asString == name }
}
