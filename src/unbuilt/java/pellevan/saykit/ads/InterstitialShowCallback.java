/*
 * Forwards each SayPromo interstitial show event to the matching MAX listener method, turning the
 * SayPromo id into the listener's argument with the adapter's static a helper. It holds only the
 * adapter and listener set at construction.
 */
package pellevan.saykit.ads;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapters.SayGamesMediationAdapter;

import pellevan.saypromo.SayPromoAdShowCallback;
import pellevan.saypromo.SayPromoAdShowError;

/**
 * Bridges SayPromo interstitial show events to a MAX interstitial listener, passing each id
 * through SayGamesMediationAdapter.a.
 */
public final class InterstitialShowCallback implements SayPromoAdShowCallback {

    /**
     * Passed as the first argument to the static helper on every event.
     */
    public final SayGamesMediationAdapter adapter;
    public final MaxInterstitialAdapterListener listener;

    @Override // pellevan.saypromo.SayPromoAdShowCallback
    public final void onHidden(String id) {
        this.listener.onInterstitialAdHidden(SayGamesMediationAdapter.a(this.adapter, id));
    }

    /**
     * The listener comes first here, the reverse of the field order.
     */
    public InterstitialShowCallback(MaxInterstitialAdapterListener maxInterstitialAdapterListener, SayGamesMediationAdapter adapter) {
        this.adapter = adapter;
        this.listener = maxInterstitialAdapterListener;
    }

    @Override // pellevan.saypromo.SayPromoAdShowCallback
    public final void onClick(String id) {
        this.listener.onInterstitialAdClicked(SayGamesMediationAdapter.a(this.adapter, id));
    }

    @Override // pellevan.saypromo.SayPromoAdShowCallback
    public final void onError(SayPromoAdShowError sayPromoAdShowError, String id) {
        // The SayPromo error value is dropped, so every show failure reaches MAX as
        // AD_DISPLAY_FAILED.
        this.listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED, SayGamesMediationAdapter.a(this.adapter, id));
    }

    @Override // pellevan.saypromo.SayPromoAdShowCallback
    public final void onDisplayed(String id) {
        this.listener.onInterstitialAdDisplayed(SayGamesMediationAdapter.a(this.adapter, id));
    }
}
