package com.applovin.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for AppLovin's AppLovinSdk, the MAX mediation SDK (an ad service that fills nothing
 * without its servers): one instance per app. It knows the ad units made with it and the activity
 * they show on; its mediation debugger lists those units over that activity.
 */
public final class AppLovinSdk {
    private static AppLovinSdk instance;

    public final List<String> adUnitIds = new CopyOnWriteArrayList<>();

    public volatile Activity activity;

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    /** An ad unit made with this SDK, on the activity it shows on. */
    public void register(String adUnitId, Activity activity) {
        adUnitIds.add(adUnitId);
        this.activity = activity;
    }

    /** Shows the ad units over the activity; a tap closes it. */
    public void showMediationDebugger() {
        Activity current = activity;
        if (current == null) {
            return;
        }
        TextView view = new TextView(current);
        view.setText("MAX Mediation Debugger\n" + String.join("\n", adUnitIds));
        view.setBackgroundColor(Color.WHITE);
        view.setTextColor(Color.BLACK);
        view.setTag("MaxMediationDebugger");
        view.setOnClickListener(v -> ((ViewGroup) v.getParent()).removeView(v));
        ((ViewGroup) current.findViewById(android.R.id.content)).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
