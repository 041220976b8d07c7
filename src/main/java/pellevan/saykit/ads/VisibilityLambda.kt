/*
 * Returns the given visibility flag unchanged, with no side effect.
 */
package pellevan.saykit.ads

class VisibilityLambda {
    suspend operator fun invoke(isVisible: Boolean): Boolean {
        return isVisible
    }
}
