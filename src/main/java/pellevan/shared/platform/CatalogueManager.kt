package pellevan.shared.platform

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The catalogue's store: shows the catalogue page of a placement over the game's activity, in a dialog
 * with a WebView, and tells its callbacks.
 */
class CatalogueManager(
    private val activity: () -> Activity?,
    private val pageUrl: (placement: String, params: String?) -> String,
) {
    /** An event of the store: its name and its params. */
    fun interface EventCallback {
        fun onEvent(name: String, params: String)
    }

    /** The store has shown the catalogue for a placement. */
    fun interface ShownCallback {
        fun onShown(placement: String)
    }

    private val callbacks = CopyOnWriteArrayList<EventCallback>()

    private val shownCallbacks = CopyOnWriteArrayList<ShownCallback>()

    fun addCallback(callback: EventCallback) {
        callbacks += callback
    }

    fun addShownCallback(callback: ShownCallback) {
        shownCallbacks += callback
    }

    /**
     * Opens the page on the main thread; with no activity nothing is shown. The page's close link closes it.
     * The shown callbacks added before this call are told of this show alone.
     */
    fun show(placement: String, params: String?) {
        val shown = shownCallbacks.toList().also { shownCallbacks.removeAll(it) }
        Handler(Looper.getMainLooper()).post {
            val activity = activity() ?: return@post
            val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog.setContentView(WebView(activity).apply {
                webViewClient = PageCloseClient { dialog.dismiss() }
                loadUrl(pageUrl(placement, params))
            })
            dialog.setOnDismissListener { event("catalogue_closed", placement) }
            dialog.show()
            event("catalogue_shown", placement)
            shown.forEach { it.onShown(placement) }
        }
    }

    private fun event(name: String, params: String) = callbacks.forEach { it.onEvent(name, params) }
}
