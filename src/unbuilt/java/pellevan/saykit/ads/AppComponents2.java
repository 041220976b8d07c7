/*
 * Interface with getters for privacy, platform info, ads config, logger, app lifecycle, Firebase
 * and the ANR monitor.
 */
package pellevan.saykit.ads;

public interface AppComponents2 {

    PrivacyManager getPrivacy();

    PlatformInfo getPlatformInfo();

    AdsConfig getAdsConfig();

    ReportingTag getLogger();

    AppLifecycle getAppLifecycle();

    FirebaseService getFirebase();

    AnrMonitor getAnrMonitor();
}
