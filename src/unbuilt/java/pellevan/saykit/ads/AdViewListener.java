/*
 * Adapts MAX ad-view callbacks into events sent on a coroutine producer scope, so a flow collector
 * gets clicks, loads, load failures and display failures as values. Only those four callbacks send
 * anything; expanded, collapsed, displayed and hidden are ignored. trySend never suspends, so each
 * SDK callback returns at once.
 */
package pellevan.saykit.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

import kotlinx.coroutines.channels.ProducerScope;

public final class AdViewListener implements MaxAdViewAdListener {

    public final AdViewFlowSource owner;
    public final ProducerScope scope;

    public AdViewListener(AdViewFlowSource adViewFlowSource, ProducerScope producerScope) {
        this.owner = adViewFlowSource;
        this.scope = producerScope;
    }

    @Override
    public final void onAdClicked(MaxAd maxAd) {
        AdData adData = new AdData(maxAd);
        AdClickedEvent event = new AdClickedEvent(adData);
        this.scope.trySend_JP2dKIU(event);
    }

    @Override
    public final void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        AdData adData = new AdData(maxAd);
        MaxErrorInfo errorInfo = new MaxErrorInfo(maxError);
        AdDisplayFailedEvent event = new AdDisplayFailedEvent(errorInfo, adData);
        this.scope.trySend_JP2dKIU(event);
    }

    /**
     * A failed load comes with no MaxAd, so this event carries only the wrapped error and no ad
     * data.
     */
    @Override
    public final void onAdLoadFailed(String adUnitId, MaxError maxError) {
        MaxErrorInfo errorInfo = new MaxErrorInfo(maxError);
        AdLoadFailedEvent event = new AdLoadFailedEvent(errorInfo);
        this.scope.trySend_JP2dKIU(event);
    }

    @Override
    public final void onAdExpanded(MaxAd maxAd) {
    }

    @Override
    public final void onAdCollapsed(MaxAd maxAd) {
    }

    @Override
    public final void onAdLoaded(MaxAd maxAd) {
        AdData adData = new AdData(maxAd);
        ((DeviceIdTracker) this.owner.context.getAdLoadTracker()).track(adData);
        AdLoadedEvent event = new AdLoadedEvent(adData);
        this.scope.trySend_JP2dKIU(event);
    }

    @Override
    public final void onAdDisplayed(MaxAd maxAd) {
    }

    @Override
    public final void onAdHidden(MaxAd maxAd) {
    }
}
