/*
 * Supplies coroutine dispatchers, a logger and a session store provider as dependencies.
 */
package pellevan.saykit.ads;

public interface CoroutineDependencies {
    DispatcherProvider getCoroutineContexts();

    Logger getLogger();

    SessionStoreProvider getNotifier();
}
