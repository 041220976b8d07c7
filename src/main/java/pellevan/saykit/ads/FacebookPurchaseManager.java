/*
 * Holds the running CPM sum and the preference key that AdRevenueTracker uses. trackPurchase
 * forwards in-app purchase revenue to Facebook only when the manager is not disabled and the IAP
 * revenue flag is 1.
 */
package pellevan.saykit.ads;

public abstract class FacebookPurchaseManager {
    public static float cpmSum;
    public static final String cpmSumKey;

    static {
        ServiceLocator2 locator = ServiceLocator2.INSTANCE;
        cpmSumKey = "SAYKIT_FB_PURCHASE_CPM_SUM";
    }

    public static final void trackPurchase(float value, String currency) {
        if (SdkConfig.config.runtime.disable_fb_purchase_manager == 1) {
            return;
        }
        if (SdkConfig.config.runtime.fb_purchase_iap_revenue == 1) {
            FacebookTracker.trackFacebookPurchaseEvent(value, currency);
        }
    }
}
