package pellevan.saykit.ads

import android.view.Window
import android.view.WindowManager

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

/** Opens a web page in the browser, through the launcher the store links use. */
class DefaultUrlOpener(private val launcher: BrowserLauncher) {
    suspend fun open(url: String) = launcher.openUrl(url)
}
