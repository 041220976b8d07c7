/*
 * Play's in-app review runs in two steps. showReviewFlow first requests review info. It then
 * launches the flow on the main context for the activity the holder keeps. The private await turns
 * each Play Task into a suspension point.
 */
package pellevan.saykit.ads

import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The rate-app state: popupShown turns true once a popup was shown, and SayKit refuses every later
 * popup. showReviewFlow asks Play's in-app review for the game's attached activity.
 */
class RateAppImpl(val dependencies: Dependencies) {
    class Dependencies(
        val eventTracker: EventTracker,
        val coroutineScope: CoroutineScope,
        val reviewManager: ReviewManager,
        val activityHolder: ActivityEventLoggerImpl,
        val main: CoroutineContext,
        val logger: DebugLogger,
    )

    val popupShown = MutableStateFlow(false)

    suspend fun showReviewFlow() {
        val logger = dependencies.logger
        try {
            val reviewInfo = dependencies.reviewManager.requestReviewFlow().await()
            // This is read only after the request completes, so it is the activity attached at
            // that moment; with none, it logs and returns without launching.
            val activity = dependencies.activityHolder.activity
                ?: return logger.log("[RateApp][showReviewFlow] no activity")
            // Only the launch runs on the main context; its Task is awaited after withContext
            // returns.
            withContext(dependencies.main) { dependencies.reviewManager.launchReviewFlow(activity, reviewInfo) }.await()
            logger.log("[RateApp][showReviewFlow] done")
        } catch (e: Exception) {
            // Failures of either Task, or of the launch itself, are logged here instead of
            // reaching the caller.
            logger.log("[RateApp][showReviewFlow] failed", e)
        }
    }

    private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
        addOnCompleteListener { task ->
            if (task.isSuccessful) {
                continuation.resume(task.result)
            } else {
                // A failed Task that carries no exception still resumes with one, so await either
                // returns the result or throws.
                continuation.resumeWithException(task.exception ?: CancellationException("review task cancelled"))
            }
        }
    }
}
