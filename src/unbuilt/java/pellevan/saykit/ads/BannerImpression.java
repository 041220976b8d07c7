package pellevan.saykit.ads;

import java.util.List;

/**
 * Banner impression event named imp_bnr. It carries the item list and the impression data.
 */
public final class BannerImpression extends AdEvent {
    public final List items;
    public final ImpressionData meta;

    public final ImpressionData getImpressionData() {
        return meta;
    }

    public final List getItems() {
        return items;
    }

    public BannerImpression(List list, ImpressionData impressionData, ImpressionCallback impressionEventCallback) {
        super("imp_bnr", impressionEventCallback, 0);
        this.items = list;
        this.meta = impressionData;
    }
}
