package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;
import com.applovin.sdk.AppLovinSdk;

/** Stand-in for AppLovin MAX's MaxInterstitialAd: one interstitial ad unit (see FullscreenStandIn). */
public final class MaxInterstitialAd extends FullscreenStandIn {
    public MaxInterstitialAd(String adUnitId, AppLovinSdk sdk, Activity activity) {
        super(adUnitId, sdk, activity);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }
}
