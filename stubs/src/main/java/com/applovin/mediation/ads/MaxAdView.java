package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;

/**
 * Stand-in for AppLovin MAX's MaxAdView, a banner ad unit as a view: loadAd fills it (see
 * StandInAd; the listener hears loaded or load failed on the main thread), and once it is on a
 * window with an ad it reports the ad displayed and its revenue paid. A tap on it is a click.
 */
public final class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private StandInAd ad;
    private int loads;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        setBackgroundColor(Color.LTGRAY);
        setOnClickListener(v -> {
            if (ad != null) {
                listener.onAdClicked(ad);
            }
        });
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!StandInAd.fills(adUnitId)) {
                listener.onAdLoadFailed(adUnitId, new StandInAd(adUnitId, null, 0));
                return;
            }
            ad = new StandInAd(adUnitId, null, ++loads);
            removeAllViews();
            TextView label = new TextView(getContext());
            label.setText("Ad " + ad.getCreativeId());
            label.setTextColor(Color.BLACK);
            addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            listener.onAdLoaded(ad);
            if (isAttachedToWindow()) {
                displayed();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (ad != null) {
            displayed();
        }
    }

    private void displayed() {
        listener.onAdDisplayed(ad);
        if (revenueListener != null) {
            revenueListener.onAdRevenuePaid(ad);
        }
    }
}
