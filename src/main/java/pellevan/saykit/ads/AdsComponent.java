package pellevan.saykit.ads;

import kotlinx.coroutines.CoroutineScope;
import pellevan.shared.platform.CatalogueManager;

/**
 * Bundles the logger, dispatchers, scope, reporter, storage and network pieces that an ads
 * component needs.
 */
public interface AdsComponent {
   Logger getLogger();

   DispatcherProvider getCoroutineContexts();

   SdkConfig getPreferences();

   CoroutineScope getScope();

   EventTracker getEventReporter();

   CatalogueManager getAdsStore();

   MarkerInterfaceB getStorage();

   NetworkClient getNetworkClient();

   HttpClientHolder getTimer();
}
