/*
 * Resumes by awaiting the host's showOverlayWhenReady and returning its result.
 */
package pellevan.saykit.ads

class ContinuationWithHost (
    private val host: FullScreenOverlayController,
) {
    suspend fun resume(): Any? {
        return host.showOverlayWhenReady()
    }
}
