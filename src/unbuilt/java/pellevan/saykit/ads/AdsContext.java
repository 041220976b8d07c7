/*
 * Bundles dispatchers, an Android context, session storage and a logger.
 */
package pellevan.saykit.ads;

import android.content.Context;

public interface AdsContext {
   DispatcherProvider getCoroutineContexts();

   Context getContext();

   SessionStoreProvider getStorage();

   Logger getLogger();
}
