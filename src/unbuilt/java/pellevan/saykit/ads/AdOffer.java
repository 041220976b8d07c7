package pellevan.saykit.ads;

import com.google.gson.JsonObject;

import java.util.List;

import org.json.JSONObject;

public interface AdOffer {

    /**
     * Serializes the offer together with per-event extras. Boxed parameters may be passed as null.
     */
    JsonObject toJson(boolean primary, boolean secondary, Float firstFactor, List enabledClicks, Integer firstCount, Float secondFactor, List credits, Boolean optionalFlag, AdUnitType adUnitType, Float thirdFactor, List showTimes, OfferReason offerReason, Integer secondCount, Integer thirdCount, Integer fourthCount, Integer fifthCount, boolean extraFlag, Integer sixthCount, Long longValue, List clickTrackers);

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
     * Revenue is the primary sort key in RevenueComparator.
     */
    double getRevenue();
}
