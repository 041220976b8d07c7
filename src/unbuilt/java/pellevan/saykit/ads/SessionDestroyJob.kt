/*
 * Wraps AdSession.destroy in a suspendable run call so the session can be torn down as a job.
 */
package pellevan.saykit.ads

internal class SessionDestroyJob(
    private val session: AdSession,
) {
    suspend fun run() {
        session.destroy()
    }
}
