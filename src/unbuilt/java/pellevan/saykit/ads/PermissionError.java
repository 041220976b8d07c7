/*
 * Singleton ServiceError. Any PermissionError instance counts as equal, the hash code is constant,
 * and toString gives the class name.
 */
package pellevan.saykit.ads;

public final class PermissionError implements ServiceError {
    public static final PermissionError INSTANCE = new PermissionError();

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PermissionError)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 2001735802;
    }

    @Override
    public String toString() {
        return "PermissionError";
    }
}
