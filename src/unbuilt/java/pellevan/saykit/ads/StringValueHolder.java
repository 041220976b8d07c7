/*
 * Carries one string value as a ShownAd, like IdHolder, with no behavior.
 */
package pellevan.saykit.ads;

public final class StringValueHolder implements ShownAd {
    public final String value;

    public StringValueHolder(String value) {
        this.value = value;
    }
}
