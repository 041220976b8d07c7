/*
 * Groups the services an ads component needs: logging, analytics, a session store provider, a
 * clock, time differences, ads config and request sending.
 */
package pellevan.saykit.ads;

import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

public interface AppServices2 {
    Logger getLogger();

    ReportingTag getAnalytics();

    SessionStoreProvider getSessionStoreProvider();

    CurrentDuration getCurrentDuration();

    TimeDiffer getTimeDiffer();

    AdsConfig getAdsConfig();

    RequestSender getRequestSender();
}
