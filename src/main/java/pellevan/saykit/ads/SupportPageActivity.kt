package pellevan.saykit.ads

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import pellevan.saykit.R
import pellevan.shared.platform.PageCloseClient

/**
 * Shows the support page at EXTRA_URL. Its close link ends it with RESULT_OK and whether an issue was
 * submitted; Back ends it with RESULT_CANCELED.
 */
class SupportPageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sk_support_page)
        findViewById<WebView>(R.id.sk_web_view)!!.apply {
            webViewClient = PageCloseClient { uri ->
                val issueSubmitted = uri.getBooleanQueryParameter(EXTRA_ISSUE_SUBMITTED, false)
                setResult(RESULT_OK, Intent().putExtra(EXTRA_ISSUE_SUBMITTED, issueSubmitted))
                finish()
            }
            loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
        }
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_ISSUE_SUBMITTED = "issue_submitted"
    }
}
