package com.applovin.mediation;

/** Stand-in for AppLovin MAX's MaxRewardedAdListener: a fullscreen ad's callbacks and the reward. */
public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
