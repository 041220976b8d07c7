/*
 * Supplies the holder, logger, coroutine scope, session store, dispatchers and noop tag that ad
 * code depends on.
 */
package pellevan.saykit.ads;

import kotlinx.coroutines.CoroutineScope;

public interface AdsHost {
    Holder getHolder();

    Logger getLogger();

    CoroutineScope getScope();

    SessionStoreProvider getSessionStore();

    DispatcherProvider getCoroutineContexts();

    NoopTag getNoopTag();
}
