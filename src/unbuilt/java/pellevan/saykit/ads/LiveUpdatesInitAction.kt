/*
 * Holding the interactor's mutex, it refreshes from the server, logs enabled, timer and hashes,
 * then emits the timer, so these steps never interleave with other lock holders.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.sync.withLock

internal class LiveUpdatesInitAction(
    private val interactor: LiveUpdatesInteractor,
) {
    suspend fun run() {
        interactor.mutex.withLock {
            interactor.refreshFromServer()
            (interactor.logHolder as AdLogger).log(
                "[LiveUpdates][Interactor][init] enabled=${interactor.enabled}, timer=${interactor.timer}, hashes=${interactor.hashes}",
            )
            interactor.emitTimer()
        }
    }
}
