/*
 * Empty interface with no methods, implemented by Timer.
 */
package pellevan.saykit.ads;

public interface TimerState {
}
