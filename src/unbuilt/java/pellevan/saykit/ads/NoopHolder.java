/*
 * An empty Holder implementation with no members.
 */
package pellevan.saykit.ads;

public final class NoopHolder implements Holder {}
