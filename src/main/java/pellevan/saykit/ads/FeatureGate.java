/*
 * Reports through isEnabled whether a particular feature is turned on.
 */
package pellevan.saykit.ads;

public interface FeatureGate {
    boolean isEnabled();
}
