/*
 * Immutable on/off flag with shared ON and OFF instances; other instances can still be created
 * through the public constructor.
 */
package pellevan.saykit.ads;

public final class Toggle {
    public static final Toggle OFF = new Toggle(false);
    public static final Toggle ON = new Toggle(true);
    public final boolean enabled;

    public Toggle(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean getEnabled() {
        return enabled;
    }
}
