package pellevan.saykit.ads;

import kotlinx.coroutines.CoroutineScope;
import pellevan.shared.platform.CatalogueManager;

/**
 * Bundles the logger, dispatchers, config, scope, event reporter, catalogue, error reporter and
 * network pieces that an ads component needs.
 */
public interface AdsComponent {
   Logger getLogger();

   DispatcherProvider getCoroutineContexts();

   SdkConfig getSdkConfig();

   CoroutineScope getScope();

   EventTracker getEventReporter();

   CatalogueManager getCatalogueManager();

   ErrorReporter getErrorReporter();

   NetworkClient getNetworkClient();

   HttpClientHolder getHttpClient();
}
