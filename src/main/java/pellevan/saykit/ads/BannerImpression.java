/*
 * Holds a banner impression event tagged "imp_bnr", built with no callback, carrying the list of
 * networks passed in plus the banner and app-session ids. Its impression data is always
 * ImpressionData.Banner.
 */
package pellevan.saykit.ads;

import java.util.List;

public final class BannerImpression extends AdEvent {
    public final List items;
    public final ImpressionData meta;

    public final ImpressionData getImpressionData() {
        return meta;
    }

    public final List getItems() {
        return items;
    }

    public final String bannerId;
    public final String appSession;

    public BannerImpression(List networks, String bannerId, String appSession) {
        super("imp_bnr", null, 0);
        this.items = networks;
        this.meta = ImpressionData.Banner;
        this.bannerId = bannerId;
        this.appSession = appSession;
    }
}
