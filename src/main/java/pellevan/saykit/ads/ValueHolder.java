/*
 * Immutable wrapper around one String, fixed at construction.
 */
package pellevan.saykit.ads;

public final class ValueHolder {
    public final String value;

    public final String getValue() {
        return this.value;
    }

    public ValueHolder(String value) {
        this.value = value;
    }
}
