/*
 * Supplies a logger, a context source and a coroutine scope.
 */
package pellevan.saykit.ads;

import kotlinx.coroutines.CoroutineScope;

public interface ScopeHost {
    Logger getLogger();

    ContextSource getContextSource();

    CoroutineScope getScope();
}
