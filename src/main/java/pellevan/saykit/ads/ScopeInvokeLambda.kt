/*
 * Suspend body run in a coroutine scope that passes its BannerManager to
 * BannerManager.waitForLoadAndShow and ignores the scope.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.CoroutineScope

internal class ScopeInvokeLambda : suspend (CoroutineScope) -> Unit {
    private val owner: BannerManager

    constructor(owner: BannerManager) {
        this.owner = owner
    }

    override suspend fun invoke(scope: CoroutineScope) {
        BannerManager.waitForLoadAndShow(owner)
    }
}
