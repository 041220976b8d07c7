/*
 * Supplies a coroutine scope together with an Android Context.
 */
package pellevan.saykit.ads;

import android.content.Context;

import kotlinx.coroutines.CoroutineScope;

public interface ScopeContextProvider {
    CoroutineScope getScope();

    Context getContext();
}
