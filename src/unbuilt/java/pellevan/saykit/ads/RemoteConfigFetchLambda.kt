/*
 * Resolves the stored key with getOrEmpty and passes the result to ConfigRepository.fetch, after
 * checking by cast that SayKit's remote config manager is a CoroutineHook; the cast throws
 * otherwise.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.CoroutineScope
import pellevan.saykit.SayKit
import pellevan.shared.util.getOrEmpty

class RemoteConfigFetchLambda : suspend (CoroutineScope) -> Unit {
    private val key: String

    constructor(key: String) {
        this.key = key
    }

    override suspend fun invoke(scope: CoroutineScope) {
        val remoteConfigManager = SayKit.remoteConfigManager
        val value = getOrEmpty(key)
        remoteConfigManager as CoroutineHook
        ConfigRepository.fetch(value)
    }
}
