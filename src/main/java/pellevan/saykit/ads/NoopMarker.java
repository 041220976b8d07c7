/*
 * Empty marker interface; NoopPlaceholder implements it without adding anything.
 */
package pellevan.saykit.ads;

public interface NoopMarker {
}
