/*
 * Pairs a Catalogue with its ad unit id; both fields are final and are set once in the
 * constructor.
 */
package pellevan.saykit.ads;

public final class AdEntry {
    public final String adUnitId;
    public final Catalogue ad;

    public AdEntry(Catalogue catalogue, String adUnitId) {
        this.ad = catalogue;
        this.adUnitId = adUnitId;
    }

    public final Catalogue getAd() {
        return this.ad;
    }

    public final String getAdUnitId() {
        return this.adUnitId;
    }
}
