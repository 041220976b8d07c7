/*
 * Shared load and show steps of the interstitial and rewarded ads; unlike AppLovin MAX, which
 * shows a fullscreen ad in its own activity, showAd here adds a view over the given activity's
 * content and ignores its placement and customData.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdExpirationListener;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the AppLovin MAX stand-in: what MaxInterstitialAd and MaxRewardedAd share. loadAd fills
 * one ad (isReady), showAd puts it full screen over the activity (a view tagged "MaxStandInAd": a
 * tap on it is a click, its "Close" button hides it). Both run on the main thread, where the
 * listeners hear of each step: loaded or load failed, displayed with the revenue paid, clicked, hidden.
 */
public abstract class FullscreenStandIn {
    final String adUnitId;
    final Handler main = new Handler(Looper.getMainLooper());
    final Map<String, String> extraParameters = new HashMap<>();
    final Map<String, Object> localExtraParameters = new HashMap<>();
    MaxAdListener listener;
    MaxAdRevenueListener revenueListener;
    MaxAdExpirationListener expirationListener;
    private volatile StandInAd loaded;
    private int loads;

    FullscreenStandIn(String adUnitId, AppLovinSdk sdk, Activity activity) {
        this.adUnitId = adUnitId;
        sdk.register(adUnitId, activity);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setExpirationListener(MaxAdExpirationListener listener) {
        expirationListener = listener;
    }

    public boolean isReady() {
        return loaded != null;
    }

    public void loadAd() {
        String floor = extraParameters.get("jC7Fp");
        main.post(() -> {
            if (!StandInAd.fills(adUnitId)) {
                listener.onAdLoadFailed(adUnitId, new StandInAd(adUnitId, null, 0));
                return;
            }
            loaded = new StandInAd(adUnitId, floor, ++loads);
            listener.onAdLoaded(loaded);
        });
    }

    public void showAd(String placement, String customData, Activity activity) {
        StandInAd ad = loaded;
        if (ad == null) {
            return;
        }
        loaded = null;
        main.post(() -> {
            FrameLayout view = new FrameLayout(activity);
            view.setTag("MaxStandInAd");
            view.setBackgroundColor(Color.DKGRAY);
            view.setOnClickListener(v -> listener.onAdClicked(ad));
            Button close = new Button(activity);
            close.setText("Close");
            close.setOnClickListener(v -> {
                ((ViewGroup) view.getParent()).removeView(view);
                onHidden(ad);
                listener.onAdHidden(ad);
            });
            view.addView(close, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            onDisplayed(ad);
        });
    }

    void onDisplayed(StandInAd ad) {
    }

    void onHidden(StandInAd ad) {
    }
}
