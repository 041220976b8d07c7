/*
 * Gives callers a logger and an Android Context from one source.
 */
package pellevan.saykit.ads;

import android.content.Context;

public interface AppContextProvider {
    Logger getLogger();
    Context getContext();
}
