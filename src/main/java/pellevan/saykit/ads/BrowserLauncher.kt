package pellevan.saykit.ads

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/** Opens a URL with a view Intent started from the game's attached activity, on its main thread. */
class BrowserLauncher(private val activityHolder: ActivityEventLoggerImpl, private val logger: DebugLogger) : UrlOpener {
    fun openUrl(url: String) {
        val activity = activityHolder.activity ?: return logger.log("[BrowserLauncher][openUrl] no activity url=$url")
        activity.runOnUiThread {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                logger.log("[BrowserLauncher][openUrl] no app for url=$url", e)
            }
        }
    }
}
