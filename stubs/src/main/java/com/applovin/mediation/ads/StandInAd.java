package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

/**
 * Part of the AppLovin MAX stand-in: the ad a load fills, made from the ad unit and the request.
 * Its CPM is the request's floor ("jC7Fp") when one is set, else 1 to 2 dollars by the unit's id;
 * the creative counts the unit's loads. It is also the error of a unit whose id starts with
 * "nofill", which never fills (code -23).
 */
public final class StandInAd implements MaxAd, MaxError {
    private final String adUnitId;
    private final double revenue;
    private final String creativeId;

    StandInAd(String adUnitId, String floor, int load) {
        this.adUnitId = adUnitId;
        double cpm = floor != null ? Double.parseDouble(floor) : 1 + Math.floorMod(adUnitId.hashCode(), 100) / 100.0;
        this.revenue = cpm / 1000;
        this.creativeId = adUnitId + "-" + load;
    }

    static boolean fills(String adUnitId) {
        return !adUnitId.startsWith("nofill");
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public double getRevenue() {
        return revenue;
    }

    @Override
    public String getNetworkName() {
        return "StandIn";
    }

    @Override
    public String getCreativeId() {
        return creativeId;
    }

    @Override
    public String getNetworkPlacement() {
        return "standin_" + adUnitId;
    }

    @Override
    public int getCode() {
        return -23;
    }

    @Override
    public String getMessage() {
        return "No fill for " + adUnitId;
    }

    @Override
    public String getAdLoadFailureInfo() {
        return null;
    }

    @Override
    public int getMediatedNetworkErrorCode() {
        return 0;
    }

    @Override
    public String getMediatedNetworkErrorMessage() {
        return null;
    }
}
