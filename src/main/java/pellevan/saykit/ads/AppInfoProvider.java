/*
 * Empty interface with no methods, implemented by ForwardingAppComponents.
 */
package pellevan.saykit.ads;

public interface AppInfoProvider {
}
