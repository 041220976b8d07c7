/*
 * Models one stateless error kind as a singleton. equals accepts any DeveloperError and hashCode
 * is a constant, so equal values share a hash.
 */
package pellevan.saykit.ads;

public final class DeveloperError implements ErrorKind {
    public static final DeveloperError INSTANCE = new DeveloperError();

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof DeveloperError);
    }

    @Override
    public String toString() {
        return "DeveloperError";
    }

    @Override
    public int hashCode() {
        return -1432045251;
    }
}
