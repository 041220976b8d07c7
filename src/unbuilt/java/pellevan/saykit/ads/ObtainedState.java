/*
 * Singleton AcquisitionState. Any ObtainedState instance counts as equal, the hash code is a fixed
 * constant, and toString gives Obtained.
 */
package pellevan.saykit.ads;

public final class ObtainedState implements AcquisitionState {

    public static final ObtainedState INSTANCE = new ObtainedState();

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ObtainedState)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A constant is enough here, because every ObtainedState instance is equal to every other.
        return 1390986621;
    }

    @Override
    public String toString() {
        return "Obtained";
    }
}
