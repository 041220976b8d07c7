/*
 * Turns AppLovin interstitial callbacks into events sent on a producer channel and keeps the
 * owning loader's loadedAd in step. A load stores fresh ad info on the loader and sends
 * LoadedEvent. Display, hide, click and display failure each send their own event, and hiding
 * clears loadedAd. A load failure sends nothing itself but hands off to the loader. trySend never
 * suspends and its result is ignored, so an event offered to a closed channel is dropped.
 */
package pellevan.saykit.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

import kotlinx.coroutines.channels.ProducerScope;

public final class InterstitialAdListener implements MaxAdListener {
    public final AppLovinLoader owner;
    public final ProducerScope scope;

    public InterstitialAdListener(AppLovinLoader loader, ProducerScope producerScope) {
        this.owner = loader;
        this.scope = producerScope;
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        CatalogueOffer adInfo = owner.getOrCreateAdInfo(new AdData(ad), "onAdDisplayed");
        scope.trySend_JP2dKIU(new ReadyEvent(adInfo, owner.displayInfo));
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        CatalogueOffer adInfo = owner.getOrCreateAdInfo(new AdData(ad), "onAdHidden");
        scope.trySend_JP2dKIU(new HiddenEvent(adInfo));
        // Clearing loadedAd after hiding sends a later load failure to reportLoadError rather than
        // handleLoadFailure.
        owner.loadedAd = null;
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        scope.trySend_JP2dKIU(new ClickedEvent(new AdData(ad)));
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        MaxErrorHolder holder = new MaxErrorHolder(error);
        CatalogueOffer adInfo = owner.getOrCreateAdInfo(new AdData(ad), "onAdDisplayFailed");
        DisplayFailedEvent event = new DisplayFailedEvent(holder, adInfo);
        // The loader handles the failure before the event goes out.
        owner.handleDisplayFailure();
        scope.trySend_JP2dKIU(event);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        MaxErrorHolder holder = new MaxErrorHolder(error);
        CatalogueOffer ad = owner.loadedAd;
        // While an ad is still loaded, the failure goes to handleLoadFailure together with the
        // scope; otherwise it is only reported.
        if (ad != null) {
            owner.handleLoadFailure(scope, holder, ad);
        } else {
            owner.reportLoadError(holder);
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        AdData adData = new AdData(ad);
        AdLoaderBase loader = owner;
        // initTime is stamped from the current duration before the ad info is built.
        loader.initTime = loader.deps.getCurrentDuration().getValue();
        loader.loadedAd = loader.createAdInfo(adData);
        CatalogueOffer loadedAd = loader.loadedAd;
        // loadedAd is read again after assignment; if it reads null, a freshly built ad info is
        // sent instead.
        scope.trySend_JP2dKIU(new LoadedEvent(loadedAd == null ? loader.createAdInfo(adData) : loadedAd));
    }
}
