/*
 * Wraps Initializer.run as a suspend function that returns its result.
 */
package pellevan.saykit.ads

class InitLambda(
    val initializer: Initializer
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        return initializer.run()
    }
}
