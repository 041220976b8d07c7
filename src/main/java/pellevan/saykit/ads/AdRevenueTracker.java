/*
 * Sends ad revenue, given as a CPM, to Facebook purchase tracking based on remote runtime flags.
 * Depending on those flags, the value is either added to a saved running sum or sent at once as a
 * purchase event in USD.
 */
package pellevan.saykit.ads;

public final class AdRevenueTracker implements PurchaseRevenueSink {

    public final void trackAdRevenue(double cpm) {
        String cpmSumKey = FacebookPurchaseManager.cpmSumKey;
        float cpmFloat = (float) cpm;

        if (SdkConfig.config.runtime.disable_fb_purchase_manager == 1) {
            return;
        }

        if (SdkConfig.config.runtime.fb_purchase_ads_revenue == 1
                && cpmFloat > 0.0f) {
            // A positive session setting adds the CPM to the static sum and saves it under
            // cpmSumKey, so no event is sent for this impression.
            if (SdkConfig.config.runtime.fb_purchase_ads_revenue_session > 0) {
                FacebookPurchaseManager.cpmSum = FacebookPurchaseManager.cpmSum + cpmFloat;
                SharedPrefs.INSTANCE.putFloat(FacebookPurchaseManager.cpmSumKey,
                        FacebookPurchaseManager.cpmSum);
            } else {
                FacebookTracker.trackFacebookPurchaseEvent(cpmFloat, "USD");
            }
        }
    }
}
