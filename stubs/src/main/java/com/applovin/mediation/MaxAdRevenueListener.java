package com.applovin.mediation;

/** Stand-in for AppLovin MAX's MaxAdRevenueListener: an ad paid its revenue. */
public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
