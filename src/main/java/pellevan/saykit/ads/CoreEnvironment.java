/*
 * Empty interface; Component.getCoreEnvironment returns this type.
 */
package pellevan.saykit.ads;

public interface CoreEnvironment {
}
