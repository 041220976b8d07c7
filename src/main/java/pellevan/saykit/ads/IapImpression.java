/*
 * An in-app purchase event tagged "iap" that carries caller-supplied impression data and hands the
 * callback to AdEvent.
 */
package pellevan.saykit.ads;

public final class IapImpression extends AdEvent {
    public final ImpressionData meta;

    public final ImpressionData getImpressionData() {
        return meta;
    }

    public IapImpression(ImpressionData impressionData, ImpressionCallback impressionEventCallback) {
        super("iap", impressionEventCallback, 0);
        this.meta = impressionData;
    }
}
