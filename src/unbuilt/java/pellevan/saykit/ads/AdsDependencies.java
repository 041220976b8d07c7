/*
 * Groups getters for a request factory, ad settings, session state, timing sources, a coroutine
 * scope, an event reporter and a logger.
 */
package pellevan.saykit.ads;

import kotlinx.coroutines.CoroutineScope;

import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

public interface AdsDependencies {
   AmazonHolder getRequestFactory();

   LiveUpdatesManager getAdSettings();

   AdsConfig getSessionState();

   TimeDiffer getTimeDiffer();

   CurrentDuration getCurrentDuration();

   CoroutineScope getScope();

   ReportingTag getEventReporter();

   Logger getLogger();
}
