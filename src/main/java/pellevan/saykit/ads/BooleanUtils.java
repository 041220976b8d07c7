/*
 * Reads an int flag as a boolean, where only exactly 1 is true.
 */
package pellevan.saykit.ads;

public abstract class BooleanUtils {
    public static final boolean isTrue(int value) {
        return value == 1;
    }
}
