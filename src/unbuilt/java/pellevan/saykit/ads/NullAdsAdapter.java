/*
 * Implements AdsAdapter and declares no members of its own.
 */
package pellevan.saykit.ads;

public final class NullAdsAdapter implements AdsAdapter {
}
