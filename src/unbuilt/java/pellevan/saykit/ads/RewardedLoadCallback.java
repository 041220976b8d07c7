/*
 * Relays SayPromo rewarded-ad load results to a MAX rewarded adapter listener, using the listener
 * and adapter given at construction. An error triggers onRewardedAdLoadFailed and a success id
 * triggers onRewardedAdLoaded; each is called with the value SayGamesMediationAdapter.a returns
 * for that input and the adapter.
 */
package pellevan.saykit.ads;

import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapters.SayGamesMediationAdapter;

import pellevan.saypromo.SayPromoAdLoadCallback;
import pellevan.saypromo.SayPromoAdLoadError;

public final class RewardedLoadCallback implements SayPromoAdLoadCallback {

    public final MaxRewardedAdapterListener listener;
    public final SayGamesMediationAdapter adapter;

    public RewardedLoadCallback(MaxRewardedAdapterListener maxRewardedAdapterListener, SayGamesMediationAdapter adapter) {
        this.adapter = adapter;
        this.listener = maxRewardedAdapterListener;
    }

    @Override
    public final void onError(SayPromoAdLoadError sayPromoAdLoadError) {
        this.listener.onRewardedAdLoadFailed(SayGamesMediationAdapter.a(this.adapter, sayPromoAdLoadError));
    }

    @Override
    public final void onSuccess(String id) {
        this.listener.onRewardedAdLoaded(SayGamesMediationAdapter.a(this.adapter, id));
    }
}
