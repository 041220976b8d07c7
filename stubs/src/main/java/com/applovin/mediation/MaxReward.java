package com.applovin.mediation;

/** Stand-in for AppLovin MAX's MaxReward: the reward a rewarded ad granted (the SDK reads none of its members). */
public interface MaxReward {
}
