/*
 * Implements HolderContract with no members, adding no state or behavior.
 */
package pellevan.saykit.ads;

public final class PlaceholderImpl implements HolderContract {
}
