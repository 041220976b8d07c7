/*
 * Exposes a Logger to classes that need one.
 */
package pellevan.saykit.ads;

public interface LoggerSource {
    Logger getLogger();
}
