/*
 * Supplies dispatchers, a logger, a notifier and a worker coroutine scope.
 */
package pellevan.saykit.ads;

import kotlinx.coroutines.CoroutineScope;

public interface ScopeProvider {
    DispatcherProvider getCoroutineContexts();

    Logger getLogger();

    SessionStoreProvider getNotifier();

    CoroutineScope getWorkerScope();
}
