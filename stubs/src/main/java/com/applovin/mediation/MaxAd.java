package com.applovin.mediation;

/** Stand-in for AppLovin MAX's MaxAd: the ad that a load filled, with the members the SDK reads. */
public interface MaxAd {
    String getAdUnitId();

    /** Revenue of one impression, in dollars. */
    double getRevenue();

    String getNetworkName();

    String getCreativeId();

    String getNetworkPlacement();
}
