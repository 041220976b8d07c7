/*
 * Logs a support page result, runs the host's result handling on the IO dispatcher, then clears
 * the host's current page once that work returns.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.withContext

class PageResultHandler(
    private val host: SupportPageImpl,
    private val issueSubmitted: Boolean
) {
    suspend fun handle() {
        host.logger.logSupportPage("onPageResult", "isIssueSubmitted=$issueSubmitted")
        withContext(host.coroutineContexts.ioDispatcher) {
            host.handlePageResult(issueSubmitted)
        }
        host.currentPage = null
    }
}
