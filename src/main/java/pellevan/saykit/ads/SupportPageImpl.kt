package pellevan.saykit.ads

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import pellevan.saykit.SayKitSupportCallback

/** Logs a support page step as "[SupportPage][id] details". */
fun Logger.logSupportPage(id: String, details: String?) = SupportPageLogger.logSupportPage(this, id, details)

/**
 * The support page: open shows the SDK server's support page for a request over the attached game activity,
 * and the page's result comes back through that activity's ActivityResultRegistry to the request's callback.
 */
class SupportPageImpl(val dependencies: Dependencies) {
    class Dependencies(
        val coroutineScope: CoroutineScope,
        val logger: Logger,
        val coroutineContexts: CoroutineContextsImpl,
        val activityHolder: ActivityEventLoggerImpl,
    )

    /** The request of the open page. */
    class Page(val requestId: String, val callback: SayKitSupportCallback?)

    val logger: Logger get() = dependencies.logger

    val coroutineContexts: CoroutineContextsImpl get() = dependencies.coroutineContexts

    @Volatile
    var currentPage: Page? = null

    suspend fun open(callback: SayKitSupportCallback?, requestId: String, extra: String?) = withContext(coroutineContexts.main.value) {
        logger.logSupportPage("open", "requestId=$requestId, extra=$extra")
        val activity = dependencies.activityHolder.activity
        if (activity !is ActivityResultRegistryOwner) {
            logger.logSupportPage("open", "no activity")
            return@withContext
        }
        val url = "${SdkConfig.serverUrl()}/support".toHttpUrl().newBuilder()
            .addQueryParameter("request_id", requestId).addQueryParameter("extra", extra).build()
        lateinit var launcher: ActivityResultLauncher<Intent>
        launcher = activity.activityResultRegistry.register("sk_support_page_$requestId", ActivityResultContracts.StartActivityForResult()) { result ->
            launcher.unregister()
            val issueSubmitted = result.resultCode == Activity.RESULT_OK &&
                result.data?.getBooleanExtra(SupportPageActivity.EXTRA_ISSUE_SUBMITTED, false) == true
            dependencies.coroutineScope.launch { PageResultHandler(this@SupportPageImpl, issueSubmitted).handle() }
        }
        currentPage = Page(requestId, callback)
        launcher.launch(Intent(activity, SupportPageActivity::class.java).putExtra(SupportPageActivity.EXTRA_URL, url.toString()))
    }

    /** Gives the open page's callback its request id and the result. */
    fun handlePageResult(issueSubmitted: Boolean) {
        val page = currentPage ?: return
        page.callback?.invoke(page.requestId, issueSubmitted)
    }
}
