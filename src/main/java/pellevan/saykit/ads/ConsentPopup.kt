package pellevan.saykit.ads

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Window
import android.view.WindowManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The consent popup. */
interface ConsentPopup

/** The consent popup could not be shown, e.g. with no activity in the foreground. */
class ConsentPopupException(cause: Throwable) : Exception(cause)

/** The consent dialog's window fills the screen, so that the dialog's view sits in its middle. */
object WindowStyler {
    @JvmStatic
    fun style(window: Window) = window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
}

/** What a tap on the popup's privacy link reaches: the consent controller. */
class ConsentClickContext(@JvmField val controller: ConsentManagerImpl.Dependencies)

/** Opens a web page in the browser. */
class DefaultUrlOpener(private val context: Context, private val logger: Logger) {
    suspend fun open(url: String) = withContext(Dispatchers.Main) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            logger.log("[UrlOpener][open] no browser for url=$url", e)
        }
    }
}
