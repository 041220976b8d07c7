package pellevan.saykit.ads;

import kotlin.coroutines.CoroutineContext;

/**
 * DispatcherHolder implements it and supplies the coroutine dispatchers.
 */
public interface DispatcherProvider {
    CoroutineContext logic();

    CoroutineContext io();
}
