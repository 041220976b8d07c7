/*
 * Resumes by calling the repository's lookup with two null arguments and returning its result.
 */
package pellevan.saykit.ads

class KeyLookupContinuation (
    private val owner: ConfigRepository,
) {
    suspend fun resume(): Any? {
        return owner.lookup(
            null,
            null
        )
    }
}
