package pellevan.saykit.ads;

/**
 * Global debug switches. verbose starts true, and enabled starts false by default.
 */
public abstract class DebugFlags {
    public static boolean enabled;
    public static final String tag;
    public static boolean verbose;

    static {
        // Touching the locator makes sure it is initialized first.
        ServiceLocator2 locator = ServiceLocator2.INSTANCE;
        tag = "sayKitDebugFlag";
        verbose = true;
    }

    public static void log(String message) {
        getLogger().log(message);
    }

    /**
     * The logger is fetched from ServiceLocator2 on every call.
     */
    public static Logger getLogger() {
        return ServiceLocator2.logger.getValue();
    }
}
