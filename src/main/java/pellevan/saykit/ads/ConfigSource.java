/*
 * Empty marker interface implemented by SayKitConfigHolder; it declares no methods.
 */
package pellevan.saykit.ads;

public interface ConfigSource {
}
