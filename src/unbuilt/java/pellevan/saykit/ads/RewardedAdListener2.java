/*
 * Turns AppLovin MAX rewarded-ad callbacks into events sent through a coroutine ProducerScope,
 * building each CatalogueOffer through the shared RewardedLoader. It also changes loader state:
 * offers are kept by ad unit id in loadedAds, removed when hidden, and loading flags and the floor
 * index are updated. On a load failure it reports a reload failure for a unit that is already
 * loaded, steps to the next floor, or, past the last floor, resets the index and emits a terminal
 * failure.
 */
package pellevan.saykit.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.List;

import kotlin.time.Duration;

import kotlinx.coroutines.channels.ProducerScope;

public final class RewardedAdListener2 implements MaxRewardedAdListener {
   public final RewardedLoader rewardedLoader;
   /**
    * Events are sent with trySend, which does not suspend the SDK callback; if the channel is full
    * or closed, the event is dropped.
    */
   public final ProducerScope producerScope;
   /**
    * The size of this floor list bounds how far onAdLoadFailed steps the ad index.
    */
   public final List floors;

   public RewardedAdListener2(RewardedLoader rewardedLoader, ProducerScope producerScope, List floors) {
      this.rewardedLoader = rewardedLoader;
      this.producerScope = producerScope;
      this.floors = floors;
   }

   @Override
   public final void onAdDisplayed(MaxAd ad) {
      CatalogueOffer offer = this.rewardedLoader.getOrCreateAdInfo(new AdData(ad), "onAdDisplayed");
      this.producerScope.trySend_JP2dKIU(new RewardedDisplayed(offer, this.rewardedLoader.selectionStrategy));
   }

   @Override
   public final void onAdHidden(MaxAd ad) {
      CatalogueOffer offer = this.rewardedLoader.getOrCreateAdInfo(new AdData(ad), "onAdHidden");
      RewardedClosed hiddenEvent = new RewardedClosed(offer);
      // The offer is removed before the event goes out, so a later reward lookup rebuilds it from
      // the MaxAd.
      this.rewardedLoader.loadedAds.remove(ad.getAdUnitId());
      this.producerScope.trySend_JP2dKIU(hiddenEvent);
   }

   @Override
   public final void onAdLoadFailed(String adUnitId, MaxError maxError) {
      AdLogger logger = (AdLogger) this.rewardedLoader.getLogger();
      String floor = RewardedLoader.getFloor(this.rewardedLoader);
      logger.logError("[AdRewardedLoader][onAdLoadFailed] adId=" + adUnitId + ", floor=" + floor + ", error=" + maxError);
      MediationError error = MediationErrors.classify(maxError);
      // No-fill analytics go out only when the disable setting is not true and the error is
      // classified as a no-fill.
      if (!NullableBooleans.isTrue(((CoroutineHook) this.rewardedLoader.getSettings()).getDefaultScope().getRuntime().getDisable_no_fill_events()) && error.isNoFill()) {
         AdUnitType fillFloorType = RewardedLoader.getFloor(this.rewardedLoader) != null ? AdUnitType.Floor : AdUnitType.Default;
         ReportingTag mediation = this.rewardedLoader.getMediation();
         Integer floorIndex = RewardedLoader.getFloorIndex(this.rewardedLoader);
         // A missing floor index is reported as 0.
         int index = floorIndex != null ? floorIndex : 0;
         String errorCode = String.valueOf(maxError.getCode());
         Analytics.logEvent(mediation, "rewarded_no_fill", false, false, null, null, null, index, 0, 0, 0, errorCode,
               RewardedLoader.buildAdParams(this.rewardedLoader, adUnitId, fillFloorType, RewardedLoader.getFloor(this.rewardedLoader), RewardedLoader.getCurrentFloorBids(this.rewardedLoader)),
               null, 5054);
      }

      this.producerScope.trySend_JP2dKIU(new RewardedLoadAttemptFailed(error));
      // A failure for a unit that already has a loaded offer counts as a reload failure, not as a
      // waterfall step.
      CatalogueOffer loadedOffer = (CatalogueOffer) RewardedLoader.getLoadedAds(this.rewardedLoader).get(adUnitId);
      if (loadedOffer != null) {
         RewardedLoader.clearLoading(this.rewardedLoader);
         RewardedLoader.reportReloadFailure(this.rewardedLoader, this.producerScope, error, loadedOffer);
      } else if (RewardedLoader.getAdIndex(this.rewardedLoader) + 1 < this.floors.size()) {
         List floorList = RewardedLoader.getFloors(this.rewardedLoader);
         // The index is advanced here only when the loader has no floor list of its own.
         if (floorList == null || floorList.size() == 0) {
            int adIndex = RewardedLoader.getAdIndex(this.rewardedLoader);
            RewardedLoader.setAdIndex(this.rewardedLoader, adIndex + 1);
         }

         RewardedLoader.callLoadNext(this.rewardedLoader);
      } else {
         RewardedLoader.clearLoading(this.rewardedLoader);
         // Resets to the first floor so the next load starts the waterfall again.
         RewardedLoader.setAdIndex(this.rewardedLoader, 0);
         // The time since the load began is reported in whole seconds.
         long elapsed = this.rewardedLoader.getTimeDiffer().getDiff(RewardedLoader.getLoadStartedAt(this.rewardedLoader));
         Analytics.logEvent(this.rewardedLoader.getMediation(), "rewarded_error", false, false, null, null, null,
               (int) Duration.getInWholeSeconds_impl(elapsed), 0, 0, 0, ErrorFormatter.format(maxError), null, null, 7102);
         this.producerScope.trySend_JP2dKIU(new RewardedLoadFailed(error));
      }
   }

   @Override
   public final void onAdLoaded(MaxAd ad) {
      this.rewardedLoader.loading = false;
      this.rewardedLoader.preBidPending = true;
      this.rewardedLoader.lastReloadAt = this.rewardedLoader.services.getCurrentDuration().getValue();
      AdData adData = new AdData(ad);
      CatalogueOffer catalogueOffer = this.rewardedLoader.createAdInfo(adData);
      this.rewardedLoader.scheduleReload(catalogueOffer);
      // The offer is keyed by ad unit id so that later callbacks can find it.
      this.rewardedLoader.loadedAds.put(ad.getAdUnitId(), catalogueOffer);
      this.producerScope.trySend_JP2dKIU(new RewardedLoaded(catalogueOffer));
   }

   @Override
   public final void onAdClicked(MaxAd ad) {
      this.producerScope.trySend_JP2dKIU(new ClickedEvent2(new AdData(ad)));
   }

   @Override
   public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
      MediationError displayError = new MediationError(error);
      CatalogueOffer offer = this.rewardedLoader.getOrCreateAdInfo(new AdData(ad), "onAdDisplayFailed");
      RewardedDisplayFailed displayFailedEvent = new RewardedDisplayFailed(displayError, offer);
      this.rewardedLoader.pruneExpired();
      this.producerScope.trySend_JP2dKIU(displayFailedEvent);
   }

   @Override
   public final void onUserRewarded(MaxAd ad, MaxReward reward) {
      AdData adData = new AdData(ad);
      // Uses the stored offer when one exists, otherwise builds a new one from the callback's ad.
      CatalogueOffer loadedOffer = (CatalogueOffer) this.rewardedLoader.loadedAds.get(ad.getAdUnitId());
      CatalogueOffer offer;
      if (loadedOffer == null) {
         offer = this.rewardedLoader.createAdInfo(adData);
      } else {
         offer = loadedOffer;
      }

      this.producerScope.trySend_JP2dKIU(new RewardedRewardReceived(offer));
   }
}
