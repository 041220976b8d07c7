/*
 * Empty interface with no methods, implemented by ForwardingAppServices.
 */
package pellevan.saykit.ads;

public interface AppServicesMarker {
}
