/*
 * Models one stateless error kind as a singleton. Every FeatureNotSupportedError equals every
 * other, and a constant hashCode keeps equal values hashing alike.
 */
package pellevan.saykit.ads;

public final class FeatureNotSupportedError implements ErrorKind {
    public static final FeatureNotSupportedError INSTANCE = new FeatureNotSupportedError();

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof FeatureNotSupportedError);
    }

    @Override
    public String toString() {
        return "FeatureNotSupported";
    }

    @Override
    public int hashCode() {
        return 488576946;
    }
}
