/*
 * Resumes by awaiting the loader's bid delay and returning its result.
 */
package pellevan.saykit.ads

class HostContinuation (
    private val owner: InterstitialLoader,
) {
    suspend fun resume(): Any? {
        return owner.awaitBidDelay()
    }
}
