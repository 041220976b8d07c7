/*
 * Repeats the request factory, settings, session state, timing, scope, reporter and logger
 * getters, and adds an ad requester, bundle storage, preferences, ad cache, ad policy and clock
 * source.
 */
package pellevan.saykit.ads;

import kotlinx.coroutines.CoroutineScope;

import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

public interface ExtendedAdsDependencies {
   AmazonHolder getRequestFactory();

   RequestSender getAdRequester();

   LiveUpdatesManager getAdSettings();

   AdsConfig getSessionState();

   TimeDiffer getTimeDiffer();

   CurrentDuration getCurrentDuration();

   SessionStoreProvider getBundleStorage();

   CoroutineScope getScope();

   ConfigHolder2 getPreferences();

   ReportingTag getEventReporter();

   Logger getLogger();

   AdCache getAdCache();

   AdPolicy getAdPolicy();

   ClockSource getClockSource();
}
