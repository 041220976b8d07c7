package pellevan.saykit.example

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.facebook.FacebookSdk
import com.google.gson.JsonParser
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import pellevan.saykit.SayKit
import pellevan.saykit.SayKitInitState
import pellevan.saykit.stubs.SdkServer
import java.io.File
import java.time.Duration

/**
 * Starts the example game under Robolectric, which stands in for the device: the stand-in server
 * serves example/config.json, the game runs against it, and the host plays the user's part (time
 * passing, closing an ad). Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private val dir = File(System.getProperty("example.dir", "../example"))

    @Test
    fun run() {
        SdkServer.start(File(dir, "config.json").readText()).use { server ->
            File(dir, "localization").listFiles()!!.forEach { server.putFile("/localization/${it.name}", it.readText()) }
            // A game's manifest gives its Facebook app id and client token; these stand in for them.
            FacebookSdk.setApplicationId("1234567890")
            FacebookSdk.setClientToken("example-client-token")
            val game = Robolectric.buildActivity(
                ExampleGameActivity::class.java,
                Intent().putExtra(ExampleGameActivity.SERVER_URL, server.url()),
            ).setup().get()
            waitFor { SayKit.getInitState() == SayKitInitState.Done }
            game.readSdk()
            game.playLevel()
            pass(30)
            waitFor { pass(1); SayKit.isInterstitialAvailable("level_end") && SayKit.isRewardedAvailable("bonus") }
            game.showAds()
            closeAd(game.window.decorView)
            pass(2)
            game.showRewarded()
            waitFor { game.window.decorView.findViewWithTag<View>("MaxStandInAd") != null }
            pass(6)
            closeAd(game.window.decorView)
            pass(20)
            game.openShop()
            pass(2)
            println("[host] events the server received: " + server.events().joinToString { JsonParser.parseString(it).asJsonObject["name"].asString })
        }
    }

    /** Time passes on the device. */
    private fun pass(seconds: Long) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        waitFor(500) { false }
    }

    /** The user taps the ad's Close button. */
    private fun closeAd(root: View) {
        waitFor { root.findViewWithTag<View>("MaxStandInAd") != null }
        (root.findViewWithTag<View>("MaxStandInAd") as ViewGroup).getChildAt(0).performClick()
    }

    private fun waitFor(ms: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
