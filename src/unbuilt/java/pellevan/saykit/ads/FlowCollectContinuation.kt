/*
 * Resumes by calling the owner's emit with null and returning its result.
 */
package pellevan.saykit.ads

class FlowCollectContinuation (
    private val owner: ValueCollector,
) {
    suspend fun resume(): Any? {
        return owner.emit(
            null
        )
    }
}
