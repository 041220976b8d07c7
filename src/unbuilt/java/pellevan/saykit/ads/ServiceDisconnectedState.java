/*
 * Singleton ServiceError. Any instance of this class counts as equal, the hash code is constant,
 * and toString gives ServiceDisconnected.
 */
package pellevan.saykit.ads;

public final class ServiceDisconnectedState implements ServiceError {

    public static final ServiceDisconnectedState INSTANCE = new ServiceDisconnectedState();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServiceDisconnectedState)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return -477518831;
    }

    @Override
    public String toString() {
        return "ServiceDisconnected";
    }
}
