/*
 * Declares a final class with no fields or methods of its own.
 */
package pellevan.saykit.ads;

public final class EmptyHolder {}
