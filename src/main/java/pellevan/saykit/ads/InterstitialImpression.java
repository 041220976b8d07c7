/*
 * An interstitial impression event tagged "imp_int" that records its placement and passes the
 * callback to AdEvent.
 */
package pellevan.saykit.ads;

public final class InterstitialImpression extends AdEvent {
    public final String placement;

    public final String getPlacement() {
        return placement;
    }

    public InterstitialImpression(String placement, ImpressionCallback impressionEventCallback) {
        super("imp_int", impressionEventCallback, 0);
        this.placement = placement;
    }
}
