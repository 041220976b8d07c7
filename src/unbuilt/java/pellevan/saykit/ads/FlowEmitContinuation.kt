/*
 * Resumes by emitting null through the owner and returning the result.
 */
package pellevan.saykit.ads

class FlowEmitContinuation (
    private val owner: SharedFlowEmitter,
) {
    suspend fun resume(): Any? {
        return owner.emit(
            null
        )
    }
}
