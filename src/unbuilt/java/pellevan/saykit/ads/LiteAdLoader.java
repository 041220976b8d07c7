/*
 * Base for a loader that holds at most one lite ad. Subclasses supply the tag, the format and the
 * initialize, loadAd and showAd steps, and this class decides when they run. Calls go in order:
 * initIfNeeded, then load, then show; load returns null until initialization has begun. currentAd
 * is the shared state: load returns it instead of loading again, clearOutdatedAd and a failed show
 * clear it. isReady is reached by casting to ReadyAwareLoader, so a subclass must implement that
 * interface.
 */
package pellevan.saykit.ads;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.time.Duration;

import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

public abstract class LiteAdLoader implements AppComponents {

    public final AppComponents host;
    /**
     * initIfNeeded sets this before initialize runs, and this class never clears it; load and
     * canLoadAd refuse to work while it is false.
     */
    public boolean initialized;
    public CatalogueOffer currentAd;
    /**
     * Duration values are stored as raw longs, and both start times begin at Duration.ZERO.
     */
    public long showStartTime;
    public long loadStartTime;
    public OfferReason selectionReason;

    public abstract String getTag();

    public abstract ImpressionData getAdFormat();

    public abstract Object initialize(String adId, Continuation continuation);

    public abstract Object loadAd(Continuation continuation);

    public abstract Object showAd(String placement, Continuation continuation);

    public LiteAdLoader(AppComponent appComponent) {
        this.host = appComponent;
        this.loadStartTime = Duration.Companion.getZERO_UwyO8pc();
        this.showStartTime = Duration.Companion.getZERO_UwyO8pc();
    }

    /**
     * Allows a new lite ad to load only if the loader is initialized, settings exist and are not
     * Disabled, the network and ad unit lists are non-empty, and no ad is held. It then counts the
     * loaded offers whose network is a lite network and returns true only for exactly one. With
     * lite networks {A} and offers from A, B, A the count is 2, so it logs and returns false;
     * offers from A and B give 1 and return true; a count of 0 returns false without a log.
     */
    public final boolean canLoadAd(List list) {
        if (!this.initialized) {
            return false;
        }
        LiteAdSettings settings = ((DefaultLiveUpdatesManager) this.host.getSessionHistory()).getLiteAdSettings();
        if (settings == null) {
            return false;
        }
        if (settings.getMode() == LiteAdMode.Disabled) {
            ((DebugLogger) this.host.getLogger()).log("[" + getTag() + "][canLoadAd] Lite ad is disabled; skipping load attempt");
            return false;
        }
        if (settings.getNetworks().isEmpty() || settings.getAdUnits().isEmpty()) {
            ((DebugLogger) this.host.getLogger()).log("[" + getTag() + "][canLoadAd] Ad networks are empty; skipping load attempt");
            return false;
        }
        if (this.currentAd != null) {
            ((DebugLogger) this.host.getLogger()).log("[" + getTag() + "][canLoadAd] Ad is already loaded; skipping load attempt");
            return false;
        }
        // Count the loaded ads that come from one of the lite ad networks
        int count = 0;
        for (Object item : list) {
            CatalogueOffer offer = (CatalogueOffer) item;
            if (settings.getNetworks().contains(offer.getAd().getNetworkName())) {
                count++;
            }
        }
        if (count > 1) {
            ((DebugLogger) this.host.getLogger()).log("[" + getTag() + "][canLoadAd] Expected 1 lite ad loaded, found " + count + "; skipping load attempt");
        }
        return count == 1;
    }

    /**
     * Drops a held ad once the loader stops being ready, so the next load fetches a fresh offer
     * instead of returning a stale one. A ready loader, or one holding no ad, is left unchanged.
     */
    public final void clearOutdatedAd() {
        if (((ReadyAwareLoader) this).isReady() || this.currentAd == null) {
            return;
        }
        AdData adData = this.currentAd.getAd();
        String adUnitId = adData != null ? adData.getAdUnitId() : null;
        ((DebugLogger) this.host.getLogger()).warn("[" + getTag() + "][clearOutdatedAdIfAny] Removing ad=" + adUnitId + " since loader is not ready");
        this.currentAd = null;
    }

    /**
     * Builds a Lite offer stamped with the current load and show start times.
     */
    public final CatalogueOffer createAdInfo(AdData adData) {
        return new CatalogueOffer(adData, AdUnitType.Lite, this.loadStartTime, this.showStartTime, null, null, null, null, 1008);
    }

    @Override
    public final LiveUpdatesManager getSessionHistory() {
        return this.host.getSessionHistory();
    }

    @Override
    public final RequestSender getProfile() {
        return this.host.getProfile();
    }

    @Override
    public final Logger getLogger() {
        return this.host.getLogger();
    }

    @Override
    public final CurrentDuration getCurrentDuration() {
        return this.host.getCurrentDuration();
    }

    @Override
    public final AdsConfig getAnalytics() {
        return this.host.getAnalytics();
    }

    @Override
    public final TimeDiffer getTimeDiffer() {
        return this.host.getTimeDiffer();
    }

    @Override
    public final ReportingTag getStorage() {
        return this.host.getStorage();
    }

    public final CatalogueOffer getCurrentAd() {
        return this.currentAd;
    }

    @Override
    public final SessionStoreProvider getNotifier() {
        return this.host.getNotifier();
    }

    public final Object initIfNeeded(String adId, Continuation continuation) {
        return initIfNeeded(this, adId, continuation);
    }

    /**
     * Runs initialize at most once per loader, and only for a non-null adId. The flag is set
     * before initialize starts, so a repeat call made while the first is suspended returns at once
     * and does not initialize twice.
     */
    public static Object initIfNeeded(LiteAdLoader liteAdLoader, String adId, Continuation continuation) {
        ((DebugLogger) liteAdLoader.host.getLogger()).log("[" + liteAdLoader.getTag() + "][initIfNeeded] adId=" + adId);
        if (adId == null) {
            return Unit.INSTANCE;
        }
        if (liteAdLoader.initialized) {
            return Unit.INSTANCE;
        }
        liteAdLoader.initialized = true;
        Object result = liteAdLoader.initialize(adId, continuation);
        // A suspended initialize passes COROUTINE_SUSPENDED up so the caller waits; any other
        // result is replaced by Unit.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    /**
     * Returns null before initialization, the held offer when there is one, and otherwise whatever
     * loadAd returns.
     */
    public static Object load(LiteAdLoader liteAdLoader, Continuation continuation) {
        if (!liteAdLoader.initialized) {
            return null;
        }
        ((DebugLogger) liteAdLoader.host.getLogger())
                .log("[" + liteAdLoader.getTag() + "][load]");
        if (liteAdLoader.currentAd != null) {
            ((DebugLogger) liteAdLoader.host.getLogger())
                    .log("[" + liteAdLoader.getTag() + "][load] skip loading, ad is already loaded");
            return liteAdLoader.currentAd;
        }
        // The start time is taken just before loadAd, and createAdInfo later copies it into the
        // offer.
        liteAdLoader.loadStartTime =
                liteAdLoader.host.getCurrentDuration().getValue();
        return liteAdLoader.loadAd(continuation);
    }

    /**
     * Returns the held offer. When none is held, it logs a warning, sends sk_warning and builds a
     * fallback from adData without storing it, so every such call builds a new one. caller only
     * labels the message.
     */
    public final CatalogueOffer getOrCreateAdInfo(AdData adData, String caller) {
        CatalogueOffer catalogueOffer = this.currentAd;
        if (catalogueOffer == null) {
            String message = "[" + getTag() + "][" + caller + "] adInfo not found for id=" +
                    adData.getAdUnitId() + ", creating fallback";
            ((DebugLogger) this.host.getLogger()).warn(message);
            Analytics.track(this.host.getStorage(), "sk_warning", false, false, null, null, null, 0, 0, 0, 0, message, null, null, 7166);
            catalogueOffer = createAdInfo(adData);
        }
        return catalogueOffer;
    }

    public final void setCurrentAd(CatalogueOffer catalogueOffer) {
        this.currentAd = catalogueOffer;
    }

    public final Object show(String placement, OfferReason selectionReason, boolean isCrossAdUnitFallback, Continuation continuation) {
        return show(this, placement, selectionReason, isCrossAdUnitFallback, continuation);
    }

    public static Object show(LiteAdLoader liteAdLoader, String placement, OfferReason selectionReason, boolean isCrossAdUnitFallback, Continuation continuation) {
        ((DebugLogger) liteAdLoader.host.getLogger()).log("[" + liteAdLoader.getTag() + "][show] placement=" + placement + ", selectionReason=" + selectionReason + ", isCrossAdUnitFallback=" + isCrossAdUnitFallback);
        CatalogueOffer currentAd = liteAdLoader.currentAd;
        if (currentAd != null) {
            // The flag is set on the held offer before readiness is checked, so it changes even
            // when the show fails.
            currentAd.setCrossAdUnitFallback(isCrossAdUnitFallback);
        }
        if (((ReadyAwareLoader) liteAdLoader).isReady() && currentAd != null) {
            liteAdLoader.selectionReason = selectionReason;
            Object result = liteAdLoader.showAd(((DefaultRequestSender) liteAdLoader.host.getProfile()).resolvePlacement(placement, null, null), continuation);
            return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
        }
        ((DebugLogger) liteAdLoader.host.getLogger()).warn("[" + liteAdLoader.getTag() + "][show] Ad is not ready, placement=" + placement);
        ReportingTag storage = liteAdLoader.host.getStorage();
        String adFormat = liteAdLoader.getAdFormat().asText();
        CatalogueOffer ad = liteAdLoader.currentAd;
        String adUnitId = null;
        if (ad != null) {
            AdData adData = ad.getAd();
            if (adData != null) {
                adUnitId = adData.getAdUnitId();
            }
        }
        Analytics.track(storage, "sk_error", false, false, null, null, null, 0, 0, 0, 0,
                "Can\u2019t find actual lite " + adFormat + " loader for adUnit=" + adUnitId, null, null, 7166);
        // Clearing the held ad makes the next load request a new one instead of returning this
        // one.
        liteAdLoader.currentAd = null;
        return Unit.INSTANCE;
    }
}
