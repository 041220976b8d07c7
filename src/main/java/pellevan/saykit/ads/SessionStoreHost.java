/*
 * Empty marker interface implemented by SessionStore; it declares no methods.
 */
package pellevan.saykit.ads;

public interface SessionStoreHost {
}
