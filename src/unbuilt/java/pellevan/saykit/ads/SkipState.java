/*
 * A singleton decision value meaning skip. It equals any SkipState instance, prints as "Skip" and
 * has a fixed hash code.
 */
package pellevan.saykit.ads;

public final class SkipState implements ShowDecision {
    public static final SkipState INSTANCE = new SkipState();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SkipState)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Skip";
    }

    @Override
    public int hashCode() {
        // A constant keeps hashCode consistent with equals, which treats every SkipState as equal.
        return -748044947;
    }
}
