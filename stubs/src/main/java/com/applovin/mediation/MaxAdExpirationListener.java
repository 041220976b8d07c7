package com.applovin.mediation;

/** Stand-in for AppLovin MAX's MaxAdExpirationListener: an expired ad was replaced by a new one. */
public interface MaxAdExpirationListener {
    void onExpiredAdReloaded(MaxAd expiredAd, MaxAd newAd);
}
