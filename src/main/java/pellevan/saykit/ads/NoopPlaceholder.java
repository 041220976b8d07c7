/*
 * Implements NoopMarker with no members, so it fits wherever that marker type is required.
 */
package pellevan.saykit.ads;

public final class NoopPlaceholder implements NoopMarker {
}
