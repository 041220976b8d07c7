package pellevan.saykit.ads;

/**
 * The log that the consent popup writes to.
 */
public interface ConsentDependencies {
    Logger getLogger();
}
