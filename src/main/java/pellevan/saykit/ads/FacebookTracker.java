/*
 * Static entry points for sending analytics events to Facebook and Firebase, using loggers taken
 * lazily from ServiceLocator2. The Facebook methods check the initialized flag first, and while it
 * is false they report an em_error event instead of sending. The Firebase methods have no such
 * check. Purchase events also flush the Facebook logger right after logging.
 */
package pellevan.saykit.ads;

import android.os.Bundle;

public abstract class FacebookTracker {
    /**
     * Starts false; while it is false, each of the three Facebook tracking methods logs em_error
     * and returns without sending.
     */
    public static boolean initialized = false;

    static {
        // Touches the service locator so it gets initialized.
        ServiceLocator2 locator = ServiceLocator2.INSTANCE;
    }

    public static final void trackFirebaseEvent(String event) {
        Bundle params = new Bundle();
        params.putString("extra", "");
        FirebaseProviderImpl firebase = (FirebaseProviderImpl) ServiceLocator2.firebaseLazy.getValue();
        firebase.analytics.logEvent(event, params);
    }

    public static final void trackFacebookEvent(String event) {
        if (!initialized) {
            EventLogger.log(EventLogger.INSTANCE, "em_error", 0, 0, 0,
                    "Facebook is not initialized. trackFacebookEvent:" + event, null, 222);
            return;
        }
        Bundle params = new Bundle();
        params.putString("extra", "");
        FacebookEvents facebook = (FacebookEvents) getFacebookLogger();
        facebook.logEvent(params, event);
    }

    public static final void trackFacebookPurchaseEvent(float value, String currency) {
        if (!initialized) {
            EventLogger.log(EventLogger.INSTANCE, "em_error", 0, 0, 0,
                    "Facebook is not initialized. trackFacebookPurchaseEvent:" + value, null, 222);
            return;
        }
        Bundle params = new Bundle();
        params.putString("fb_content_type", "product");
        params.putString("fb_currency", currency);
        FacebookEvents logger = (FacebookEvents) getFacebookLogger();
        logger.logValueEvent("fb_mobile_purchase", value, params);
        // Flushing here sends the purchase at once instead of leaving it to the SDK's own
        // batching.
        logger.flushEvents();
    }

    public static final void logFirebaseEvent(String event, float value, Bundle bundle) {
        Bundle params;
        if (bundle == null) {
            params = new Bundle();
        } else {
            params = bundle;
        }
        // A zero value is left out, so Firebase receives no value parameter. A bundle that is
        // passed in is changed in place.
        if (value != 0.0f) {
            params.putFloat("value", value);
        }
        FirebaseProviderImpl firebase = (FirebaseProviderImpl) ServiceLocator2.firebaseLazy.getValue();
        firebase.analytics.logEvent(event, params);
    }

    public static void logFacebookEvent(String event, float value, Bundle bundle) {
        if (!initialized) {
            EventLogger.log(EventLogger.INSTANCE, "em_error", 0, 0, 0,
                    "Facebook is not initialized. trackFacebookEvent:" + event, null, 222);
            return;
        }
        // Zero means no value, so the event is logged without a value sum. Any other value is
        // passed on widened to a double, so 1.5f becomes 1.5.
        if (value == 0.0f) {
            FacebookEvents facebook = (FacebookEvents) getFacebookLogger();
            facebook.logEvent(bundle, event);
        } else {
            FacebookEvents facebook = (FacebookEvents) getFacebookLogger();
            facebook.logValueEvent(event, value, bundle);
        }
    }

    public static FacebookLogger getFacebookLogger() {
        return (FacebookLogger) ServiceLocator2.facebookLazy.getValue();
    }
}
