/*
 * Resumes by calling the client's load with null and returning its result.
 */
package pellevan.saykit.ads

class ServiceCallContinuation (
    private val owner: ApiClient,
) {
    suspend fun resume(): Any? {
        return owner.load(null)
    }
}
