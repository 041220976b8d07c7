/*
 * Implements AdapterHolder without adding any members of its own.
 */
package pellevan.saykit.ads;

public final class NoOpAdsListener implements AdapterHolder {
}
