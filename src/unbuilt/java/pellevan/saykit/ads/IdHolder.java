/*
 * Carries a single string value as a ShownAd, with no behavior.
 */
package pellevan.saykit.ads;

public final class IdHolder implements ShownAd {
    public final String value;

    public IdHolder(String value) {
        this.value = value;
    }
}
