/*
 * Cancels the previous reload job and the ad-destroy job without waiting for them, then runs a
 * SessionDestroyJob for the session on the banner manager's main dispatcher.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal class CancelJobsAndRunLoad(
    private val prevReloadJob: Job,
    private val adDestroyJob: Job,
    private val adBannerManager: AdBannerManager,
    private val destroyable: AdSession?,
) {

    suspend fun run() {
        prevReloadJob.cancel()
        adDestroyJob.cancel()

        withContext((adBannerManager.delegate.coroutineContexts as CoroutineContextsImpl).mainDispatcher()) {
            SessionDestroyJob(destroyable).run()
        }
    }
}
