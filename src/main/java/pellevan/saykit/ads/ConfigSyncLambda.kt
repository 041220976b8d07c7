/*
 * Waits until SdkConfig reports ready, then runs its config sync on the I/O dispatcher taken from
 * SdkConfig's coroutine contexts.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

class ConfigSyncLambda : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SdkConfig.awaitReady()
        val dispatcher = (SdkConfig.coroutineContexts as DispatcherHolder).ioDispatcher
        withContext(dispatcher) {
            SdkConfig.performConfigSync()
        }
    }
}
