/*
 * Decides at each start event whether an interstitial that could have been shown was missed, and
 * if so reports an interstitial_lost event. The start times and the pending and visible flags live
 * in this object's fields. Each check clears the pending flag and records a new start time. It
 * then passes through gates for config, ad manager, memory, readiness and foreground, and finally
 * compares elapsed time with a minimum interval. The dependency getters only forward to the
 * injected IntervalDependencies.
 */
package pellevan.saykit.ads;

import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

import pellevan.saykit.SayKitConfig;
import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

public final class InterstitialLostTracker implements InterstitialState, IntervalDependencies {
    public final IntervalDependencies deps;
    public boolean interstitialPending;
    public long previousStartTime;
    public long startTime;
    public boolean visible;
    public boolean rewardedShown;
    public Duration rewardedShownAt;

    public IntervalDependencies getDependencies() {
        return deps;
    }

    /** A level, stage or extra start: checks whether an interstitial was lost since the one before. */
    public final void reset() {
        trackInterstitialLost();
    }

    /** A chunk start: checks as reset does. */
    public final void onChunkStarted() {
        trackInterstitialLost();
    }

    @Override
    public AppLifecycle getAdsState() {
        return deps.getAdsState();
    }

    @Override
    public AdManager getAdsManager() {
        return deps.getAdsManager();
    }

    @Override
    public Logger getLogger() {
        return deps.getLogger();
    }

    @Override
    public ReportingTag getAnalytics() {
        return deps.getAnalytics();
    }

    @Override
    public SdkConfig getRemoteConfig() {
        return deps.getRemoteConfig();
    }

    @Override
    public CurrentDuration getCurrentDuration() {
        return deps.getCurrentDuration();
    }

    @Override
    public TimeDiffer getTimeDiffer() {
        return deps.getTimeDiffer();
    }

    public InterstitialLostTracker(IntervalDependencies dependencies) {
        this.deps = dependencies;
        // A zero start time means no start has been recorded yet; the check then treats the
        // elapsed time as zero.
        previousStartTime = Durations.zero();
        startTime = Durations.zero();
    }

    // Sends "interstitial_lost" when an interstitial could not be shown although nothing else blocked it.
    public final void trackInterstitialLost() {
        Boolean disable = SdkConfig.config.runtime.disable_interstitial_lost;
        if (Boolean.TRUE.equals(disable)) {
            return;
        }
        // The old values are copied before the fields change, so the rest of the check judges the
        // interval that is just ending.
        boolean pending = interstitialPending;
        long prevStart = previousStartTime;
        long start = startTime;
        boolean wasVisible = visible;
        interstitialPending = false;
        // Clearing the flag and recording the time happen before every later early return, so each
        // call begins a new interval even when nothing is reported.
        startTime = deps.getCurrentDuration().getValue();
        // If an interstitial was pending in the interval that just ended, the check stops without
        // an event.
        if (pending) {
            return;
        }
        AdManagerImpl adManager = (AdManagerImpl) deps.getAdsManager();
        if (!adManager.enabled.getValue()) {
            return;
        }
        FullscreenAdManager fsManager = adManager.getDependencies().getFullscreenAdManager();
        if (((AnalyticsStorage) ServiceLocator2.INSTANCE.getStorage().getValue()).stateFlow.getValue()) {
            return;
        }
        AdsGroup group = SdkConfig.config.findDefaultAdsGroup();
        if (group == null) {
            return;
        }
        if (fsManager.isSmartSkipped(group, null)) {
            return;
        }
        if (fsManager.isSkippedByStartTime(group, Durations.zero(), null)) {
            return;
        }
        if (fsManager.isSkippedAfterLastAd(group, Durations.zero(), null)) {
            return;
        }
        if (!fsManager.isMemoryOkForAd(false)) {
            return;
        }
        SayKitConfig config = ServiceLocator2.INSTANCE.getLocalConfig().getValue().config;
        // If interstitials are enabled locally and the mediator has one ready, nothing is
        // reported.
        if (!config.disableInterstitial
                && adManager.getDependencies().getMaxMediator().isInterstitialReady(false)) {
            return;
        }
        if (!((AppLifecycleImpl) deps.getAdsState()).isForeground().getValue()) {
            return;
        }
        // Time elapsed since the earlier start. It is zero when no start was recorded, and zero
        // always fails the interval test below because the minimum is never under 20 seconds.
        long timeSinceInterstitial = Durations.equal(start, Durations.zero())
                ? Durations.zero()
                : deps.getTimeDiffer().getDiff(start);
        RemoteConfigData remoteConfig = SdkConfig.config;
        Integer interval = remoteConfig.runtime.interstitial_lost_interval;
        long minInterval;
        // The interval is the runtime setting in seconds if there is one, otherwise the default
        // group's skip-after-interstitial duration, otherwise the 20-second default. Any of these
        // is raised to at least 20 seconds; for example, a setting of 5 gives 20 seconds and a
        // setting of 45 gives 45.
        if (interval == null) {
            AdsGroup defaultGroup = remoteConfig.findDefaultAdsGroup();
            if (defaultGroup == null) {
                minInterval = InterstitialDefaults.minInterval;
            } else {
                minInterval = defaultGroup.getSkipAfterInterstitial().getDuration();
                long minFloor = InterstitialDefaults.minInterval;
                if (Durations.compare(minInterval, minFloor) < 0) {
                    minInterval = minFloor;
                }
            }
        } else {
            long custom = DurationKt.toDuration(interval.intValue(), DurationUnit.SECONDS);
            long minFloor = InterstitialDefaults.minInterval;
            if (Durations.compare(custom, minFloor) < 0) {
                minInterval = minFloor;
            } else {
                minInterval = custom;
            }
        }
        if (Durations.compare(timeSinceInterstitial, minInterval) < 0) {
            return;
        }
        // The visible flag copied at the start of the check must be set for the event to be sent.
        if (!wasVisible) {
            return;
        }
        long timeSinceInterstitialLost = Durations.equal(prevStart, Durations.zero())
                ? Durations.zero() : deps.getTimeDiffer().getDiff(prevStart);
        // Durations are cut to whole seconds for the event, so 61.8 seconds becomes 61.
        int timeSinceLostSeconds = (int)Durations.inWholeSeconds(timeSinceInterstitialLost);
        int timeSinceInterstitialSeconds = (int)Durations.inWholeSeconds(timeSinceInterstitial);
        EventTrackerDefaults.track(deps.getAnalytics().tracker, "interstitial_lost", false, false, null, null, null,
                timeSinceLostSeconds, timeSinceInterstitialSeconds, 0, 0, null, null, null, 7998);
    }
}
