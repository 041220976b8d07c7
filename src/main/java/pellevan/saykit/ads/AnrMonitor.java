/*
 * Empty interface with no methods, implemented by AnrWatchdog.
 */
package pellevan.saykit.ads;

public interface AnrMonitor {
}
