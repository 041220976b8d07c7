/*
 * Supplies coroutine dispatchers together with a logger for code that starts coroutines.
 */
package pellevan.saykit.ads;

public interface CoroutineContextProvider {
    DispatcherProvider getCoroutineContexts();

    Logger getLogger();
}
