/*
 * Empty marker interface implemented by AdRevenueTracker; it declares no methods.
 */
package pellevan.saykit.ads;

public interface PurchaseRevenueSink {
}
