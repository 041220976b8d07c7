/*
 * Starts the SDK in onCreate the way a game would, then offers steps that a host calls in turn
 * once init is Done: read the SDK's state, play a level, show an interstitial, show a rewarded ad
 * and open the shop. Every result and every callback goes through show, which prints it with a
 * [game] prefix, so the output reads as a log of calls and answers. The server URL arrives as an
 * intent extra under SERVER_URL, the same key the host fills.
 */
package pellevan.saykit.example

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import kotlinx.coroutines.runBlocking
import pellevan.saykit.SayKit
import pellevan.saykit.SayKitConfig
import pellevan.saykit.SayKitItemSourceType

/**
 * A small game: it starts the SDK as a game does, then plays a level and calls the SDK around it,
 * printing what each call gives back.
 */
class ExampleGameActivity : ComponentActivity() {
    /**
     * The callbacks are set before initIfNeeded, so the init state changes and config updates that
     * init causes find them in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SayKit.initSharedModule(this)
        // The activity is handed in as well, so the SDK has one to show its screens over.
        SayKit.attachActivity(this)
        SayKit.Callbacks.setInitStateChangedCallback { show("init state", it) }
        // This callback takes no arguments, so it reads the settings JSON again to print what the
        // update brought.
        SayKit.Callbacks.setRemoteConfigUpdatedCallback { show("remote config updated", SayKit.getGameSettingsJson()) }
        SayKit.Callbacks.setDeepLinkReceivedCallback { uri, deferred -> show("deep link", "$uri deferred=$deferred") }
        SayKit.Callbacks.setNotificationTokenReceivedCallback { show("notification token", it) }
        // With no such extra in the intent, getStringExtra gives null, and a null serverUrl keeps
        // the SDK's own servers; customNotificationRequest is set, and playLevel asks for the
        // token itself.
        SayKit.initIfNeeded(SayKitConfig(customNotificationRequest = true, serverUrl = intent.getStringExtra(SERVER_URL)))
        SayKit.handleDeepLink(Uri.parse("game://level/1"))
    }

    /** What the game reads once the SDK is ready. */
    fun readSdk() {
        show("getInitState", SayKit.getInitState())
        show("getGameSettingsJson", SayKit.getGameSettingsJson())
        show("getRequestConfigTimestamp", SayKit.getRequestConfigTimestamp())
        show("getSubscriptionExpirationTimestamp", SayKit.getSubscriptionExpirationTimestamp())
        show("getRemoteConfigPath", SayKit.getRemoteConfigPath())
        show("getCurrentLanguage", SayKit.getCurrentLanguage())
        show("getLocalization(level_title, 1)", SayKit.getLocalization("level_title", "1"))
        show("getLocalization(play)", SayKit.getLocalization("play"))
        show("getLocalization(missing)", SayKit.getLocalization("missing"))
        // The language is overridden between two identical lookups, so the two printed results can
        // be compared.
        show("overrideLanguage(de)", SayKit.overrideLanguage("de"))
        show("getLocalization(level_title, 1)", SayKit.getLocalization("level_title", "1"))
        show("getPrivacyPolicyLink", SayKit.getPrivacyPolicyLink())
        show("getGdprStatus / isGdprApplicable", "${SayKit.getGdprStatus()} / ${SayKit.isGdprApplicable()}")
        show("getAttributionData", SayKit.getAttributionData())
        // The advertising id is quoted, so an empty value still shows in the output.
        show("RuntimeInfo", "model=${SayKit.RuntimeInfo.getDeviceModel()} os=${SayKit.RuntimeInfo.getDeviceOs()} " +
            "language=${SayKit.RuntimeInfo.getLanguage()} app=${SayKit.RuntimeInfo.getAppVersion()} " +
            "advertisingId='${SayKit.RuntimeInfo.getAdvertisingId()}' deviceId=${SayKit.RuntimeInfo.getDeviceId()}")
        show("Version", "app=${SayKit.Version.App.getCode()} ${SayKit.Version.App.Name.getFull()} " +
            "sdk=${SayKit.Version.Sdk.getCode()} ${SayKit.Version.Sdk.getName()}")
        show("Debug.getThermalState", SayKit.Debug.getThermalState())
        show("getSessionId", SayKit.getSessionId())
        show("getFreeMemory / getTotalMemory", "${SayKit.getFreeMemory()} / ${SayKit.getTotalMemory()}")
        show("isFacebookSdkInitialized", SayKit.isFacebookSdkInitialized())
        show("getRateAppStatus", SayKit.getRateAppStatus())
        show("getPremiums", SayKit.getPremiums().value)
    }

    /** One level, with the events and ids a game sends around it. */
    fun playLevel() {
        SayKit.setPlayerId("player-7")
        SayKit.setGameContext("campaign")
        SayKit.trackScreen("level")
        SayKit.trackLevelStarted(1)
        SayKit.trackChunkStarted("forest", 1, """{"enemies":3}""")
        SayKit.trackItem("sword", 1, SayKitItemSourceType.Reward, mapOf("damage" to 7))
        SayKit.trackSoftIncome(50, 150, "chest")
        SayKit.trackChunkCompleted("{\"boss\":true}", "boss")
        SayKit.trackLevelCompleted(1, score = 900)
        SayKit.trackTutorialCompleted()
        SayKit.trackEvent("boss_defeated", 1, extra1 = "dragon")
        SayKit.logCrashlytics("level 1 done")
        SayKit.setCrashlyticsParam("level", "1")
        SayKit.logFacebookEvent("level_done", 1f)
        SayKit.logFirebaseEvent("level_done", 1f)
        // The token comes back through the notification token callback set in onCreate, not as a
        // return value.
        SayKit.requestNotificationToken()
    }

    /** The ads of a level's end; false where no ad is ready. */
    fun showAds() {
        // showBanner suspends, so runBlocking holds the calling thread until it returns.
        runBlocking { SayKit.showBanner() }
        show("getBackgroundBannerSize", SayKit.getBackgroundBannerSize())
        show("isInterstitialAvailable(level_end)", SayKit.isInterstitialAvailable("level_end"))
        // The value printed here comes back at once; the closed callback prints later, when the ad
        // is closed.
        show("showInterstitial(level_end)", SayKit.showInterstitial("level_end") { show("interstitial closed", "") })
    }

    fun showRewarded() {
        show("isRewardedAvailable(bonus)", SayKit.isRewardedAvailable("bonus"))
        // The callback receives whether the reward was earned, separately from the printed result
        // of the show call.
        show("showRewarded(bonus)", SayKit.showRewarded("bonus") { show("rewarded closed, rewarded", it) })
    }

    /** The shop and the services around it. */
    fun openShop() {
        // Premiums are read again right after enablePremium, so the output shows the state it
        // left.
        runBlocking { SayKit.enablePremium() }
        show("getPremiums after enablePremium", SayKit.getPremiums().value)
        SayKit.checkInAppProduct("""{"productId":"gems_100"}""") { paid, response -> show("checkInAppProduct", "paid=$paid $response") }
        SayKit.requestLiveServer("leaderboard", """{"score":900}""") { ok, response -> show("requestLiveServer", "ok=$ok $response") }
        SayKit.NonPublic.SayCatalogue.show("shop", null) { show("catalogue shown", it) }
        // The popup is asked for twice in a row, so the output shows what a repeated request
        // gives.
        show("showRateAppPopup", SayKit.showRateAppPopup())
        show("showRateAppPopup again", SayKit.showRateAppPopup())
        show("openSupportPage", SayKit.openSupportPage("from=shop") { id, submitted -> show("support page closed", "$id submitted=$submitted") })
        show("requestRemoteConfigUpdate", SayKit.requestRemoteConfigUpdate())
        show("getPlayingTime", SayKit.getPlayingTime())
    }

    /**
     * result is Any?, so a null answer prints as null.
     */
    private fun show(job: String, result: Any?) = println("[game] $job -> $result")

    companion object {
        // The intent extra key under which the host passes the server URL.
        const val SERVER_URL = "server_url"
    }
}
