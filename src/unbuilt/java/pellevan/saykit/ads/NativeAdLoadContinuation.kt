/*
 * Resumes by calling loadNativeAd with two null arguments and returning its result.
 */
package pellevan.saykit.ads

class NativeAdLoadContinuation (
    private val owner: NativeAdLoader,
) {
    suspend fun resume(): Any? {
        return owner.loadNativeAd(
            null,
            null
        )
    }
}
