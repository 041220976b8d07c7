/*
 * Turns AppLovin rewarded-ad callbacks into events sent on a producer channel and keeps the owning
 * loader's loadedAd in step. A load stores fresh ad info and sends RewardedLoaded. Display, close,
 * click and display failure send their own events, and closing clears loadedAd. A reward sends
 * RewardedRewardReceived without changing loadedAd. A load failure sends nothing itself but hands
 * off to the loader. trySend never suspends and its result is ignored, so an event offered to a
 * closed channel is dropped.
 */
package pellevan.saykit.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import kotlinx.coroutines.channels.ProducerScope;

public final class RewardedAdListener implements MaxRewardedAdListener {
    public final RewardedPreBiddingLoader owner;
    public final ProducerScope scope;

    public RewardedAdListener(RewardedPreBiddingLoader loader, ProducerScope producerScope) {
        this.owner = loader;
        this.scope = producerScope;
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        CatalogueOffer adInfo = owner.getOrCreateAdInfo(new AdData(ad), "onAdDisplayed");
        scope.trySend_JP2dKIU(new RewardedDisplayed(adInfo, owner.displayInfo));
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        CatalogueOffer adInfo = owner.getOrCreateAdInfo(new AdData(ad), "onAdHidden");
        scope.trySend_JP2dKIU(new RewardedClosed(adInfo));
        // Clearing loadedAd here sends a later load failure to reportLoadError instead of
        // handleLoadFailure.
        owner.loadedAd = null;
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        scope.trySend_JP2dKIU(new ClickedEvent2(new AdData(ad)));
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        MaxErrorHolder holder = new MaxErrorHolder(error);
        CatalogueOffer adInfo = owner.getOrCreateAdInfo(new AdData(ad), "onAdDisplayFailed");
        RewardedDisplayFailed event = new RewardedDisplayFailed(holder, adInfo);
        // The loader handles the display failure before the event is sent.
        owner.handleDisplayFailure();
        scope.trySend_JP2dKIU(event);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        MaxErrorHolder holder = new MaxErrorHolder(error);
        CatalogueOffer ad = owner.loadedAd;
        // While an ad is loaded, the failure goes to handleLoadFailure with the scope; otherwise
        // it only goes to reportLoadError.
        if (ad != null) {
            owner.handleLoadFailure(scope, holder, ad);
        } else {
            owner.reportLoadError(holder);
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        AdData adData = new AdData(ad);
        AdLoaderBase2 loader = owner;
        // initTime is stamped from the current duration before the new ad info is built and
        // stored.
        loader.initTime = loader.deps.getCurrentDuration().getValue();
        loader.loadedAd = loader.createAdInfo(adData);
        CatalogueOffer loadedAd = loader.loadedAd;
        // If loadedAd reads null after assignment, a freshly built ad info is sent instead.
        scope.trySend_JP2dKIU(new RewardedLoaded(loadedAd == null ? loader.createAdInfo(adData) : loadedAd));
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        AdData adData = new AdData(ad);
        AdLoaderBase2 loader = owner;
        // The reward is tied to the loaded ad when there is one. Otherwise it gets new info built
        // from the callback's ad, which is not stored.
        CatalogueOffer loadedAd = loader.loadedAd;
        scope.trySend_JP2dKIU(new RewardedRewardReceived(loadedAd == null ? loader.createAdInfo(adData) : loadedAd));
    }
}
