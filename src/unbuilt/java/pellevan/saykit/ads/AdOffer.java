/*
 * Describes one ad offer: its format, network, placement, ad unit, creative, revenue with its
 * precision, load latency, waterfall and raw payload. It can also serialize itself, together with
 * extra request settings, into a Gson JsonObject.
 */
package pellevan.saykit.ads;

import com.google.gson.JsonObject;

import java.util.List;

import org.json.JSONObject;

public interface AdOffer {

    JsonObject toJson(boolean rewarded, boolean replace, Float floor, List floorExtra, Integer floorIndex, Float bannerFloorCoef, List timers, Boolean extraLoad, AdUnitType adUnitType, Float postBiddingCoef, List ads, OfferReason reason, Integer lc, Integer sc, Integer lcIir, Integer scIir, boolean cross, Integer lorder, Long lcpm, List adUnitTypes);

    String getAdFormat();

    WaterfallResult getWaterfall();

    long getLatencyMillis();

    String getRevenuePrecision();

    String getAdUnitId();

    String getCreativeId();

    String getNetworkName();

    String getNetworkPlacement();

    JSONObject getPayload();

    /**
     * RevenueComparator orders offers by this value first.
     */
    double getRevenue();
}
