/*
 * A marker interface with no members, implemented by ContextHolder2.
 */
package pellevan.saykit.ads;

public interface FacebookState {
}
