package pellevan.shared.platform

import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

/** A link to saykit://close asks to close the page: it goes to onClose. Other links load in the WebView. */
class PageCloseClient(private val onClose: (Uri) -> Unit) : WebViewClient() {
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        if (uri.scheme != "saykit" || uri.host != "close") return false
        onClose(uri)
        return true
    }
}
