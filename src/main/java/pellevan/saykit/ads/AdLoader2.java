/*
 * An interface that extends FeatureGate and declares no members of its own.
 */
package pellevan.saykit.ads;

public interface AdLoader2 extends FeatureGate {
}
