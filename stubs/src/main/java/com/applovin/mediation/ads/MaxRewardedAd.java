package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * Stand-in for AppLovin MAX's MaxRewardedAd: one rewarded ad unit (see FullscreenStandIn). The
 * reward comes once the ad has been on screen for REWARD_AFTER_MS; an ad closed before gives none.
 */
public final class MaxRewardedAd extends FullscreenStandIn {
    public static final long REWARD_AFTER_MS = 5000;

    private MaxRewardedAdListener rewardedListener;
    private Runnable pendingReward;

    private MaxRewardedAd(String adUnitId, AppLovinSdk sdk, Activity activity) {
        super(adUnitId, sdk, activity);
    }

    public static MaxRewardedAd getInstance(String adUnitId, AppLovinSdk sdk, Activity activity) {
        return new MaxRewardedAd(adUnitId, sdk, activity);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
        this.rewardedListener = listener;
    }

    @Override
    void onDisplayed(StandInAd ad) {
        pendingReward = () -> rewardedListener.onUserRewarded(ad, new MaxReward() { });
        main.postDelayed(pendingReward, REWARD_AFTER_MS);
    }

    @Override
    void onHidden(StandInAd ad) {
        main.removeCallbacks(pendingReward);
    }
}
