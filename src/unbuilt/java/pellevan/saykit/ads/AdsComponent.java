package pellevan.saykit.ads;

import kotlinx.coroutines.CoroutineScope;

/**
 * Bundles the logger, dispatchers, scope, reporter, storage and network pieces that an ads
 * component needs.
 */
public interface AdsComponent {
   Logger getLogger();

   DispatcherProvider getCoroutineContexts();

   ConfigHolder2 getPreferences();

   CoroutineScope getScope();

   ReportingTag getEventReporter();

   EventBusHolder getAdsStore();

   MarkerInterfaceB getStorage();

   NetworkClient getNetworkClient();

   HttpClientHolder getTimer();
}
