package pellevan.saykit.ads;

import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

import pellevan.saykit.SayKitConfig;
import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

/**
 * Decides whether to send "interstitial_lost". startTime and previousStartTime are Kotlin Duration
 * longs, and ZERO means unset.
 */
public final class InterstitialLostTracker implements InterstitialState, IntervalDependencies {
    public final IntervalDependencies deps;
    public boolean interstitialPending;
    public long previousStartTime;
    public long startTime;
    public boolean visible;

    @Override
    public AdsState getAdsState() {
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
    public ConfigHolder2 getRemoteConfig() {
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

    public InterstitialLostTracker(AdDependencies dependencies) {
        this.deps = dependencies;
        previousStartTime = Duration.Companion.getZERO_UwyO8pc();
        startTime = Duration.Companion.getZERO_UwyO8pc();
    }

    // Sends "interstitial_lost" when an interstitial could not be shown although nothing else blocked it.
    public final void trackInterstitialLost() {
        Boolean disable = ConfigRepository.config.getRuntime().getDisable_interstitial_lost();
        if (BooleanUtils.isTrue(disable)) {
            return;
        }
        // State is copied and reset before any check runs. Every call therefore clears the pending
        // flag and restarts startTime, even when nothing is sent.
        boolean pending = interstitialPending;
        long prevStart = previousStartTime;
        long start = startTime;
        boolean wasVisible = visible;
        interstitialPending = false;
        startTime = deps.getCurrentDuration().getValue_UwyO8pc();
        // If an interstitial was pending, this call only uses up the flag.
        if (pending) {
            return;
        }
        AdManagerState adManager = (AdManagerState) deps.getAdsManager();
        if (!((Boolean) adManager.enabled.getValue()).booleanValue()) {
            return;
        }
        FullscreenAdManager fsManager = (FullscreenAdManager) adManager.fullscreen.getFullscreenManager();
        if (((Boolean) ((DisplayStateImpl) fsManager.delegate.getDisplayState()).displayed
                .getValue()).booleanValue()) {
            return;
        }
        RemoteConfigData data = ConfigRepository.config;
        AdsGroup group = data.findDefaultAdsGroup();
        if (group == null) {
            return;
        }
        // When a skip rule for the default group applies, the ad was withheld on purpose and
        // nothing is reported.
        if (fsManager.isSmartSkipped(group, null)) {
            return;
        }
        if (fsManager.isSkippedByStartTime(group, Duration.Companion.getZERO_UwyO8pc(), null)) {
            return;
        }
        if (fsManager.isSkippedAfterLastAd(group, Duration.Companion.getZERO_UwyO8pc(), null)) {
            return;
        }
        if (!fsManager.isMemoryOkForAd(false)) {
            return;
        }
        FullscreenAdManager manager = (FullscreenAdManager) ((AdManagerState) deps.getAdsManager()).fullscreen.getFullscreenManager();
        SayKitConfig config = ((SayKitConfigHolder) manager.delegate.getConfigSource()).config;
        // Returns only when interstitials are enabled and one is ready. If SayKitConfig disables
        // interstitials, checking continues.
        if (!config.getDisableInterstitial()
                && ((MaxMediator) manager.delegate.getAdsConfig()).isInterstitialReady(false)) {
            return;
        }
        if (!((Boolean) ((AdsStateHolder) deps.getAdsState()).active.getValue()).booleanValue()) {
            return;
        }
        // Uses the copied startTime. ZERO gives zero elapsed time, which is always under the 20 s
        // floor, so the first call never reports.
        long timeSinceInterstitial = Duration.equals_impl0(start, Duration.Companion.getZERO_UwyO8pc())
                ? Duration.Companion.getZERO_UwyO8pc()
                : deps.getTimeDiffer().getDiff_wmV0flA(start);
        RemoteConfigData config2 = ConfigRepository.config;
        Integer interval = config2.getRuntime().getInterstitial_lost_interval();
        long minInterval;
        // The minimum gap is the runtime interval in seconds if set, otherwise the default group's
        // skip-after-interstitial time. It is never below 20 s: interval 5 gives 20 s, interval 45
        // gives 45 s.
        if (interval == null) {
            AdsGroup defaultGroup = config2.findDefaultAdsGroup();
            if (defaultGroup == null) {
                minInterval = InterstitialDefaults.minInterval;
            } else {
                long skipAfter = defaultGroup.getSkipAfterInterstitial().duration;
                minInterval = skipAfter;
                long minFloor = InterstitialDefaults.minInterval;
                if (Duration.compareTo_LRDsOJo_2(minInterval, minFloor) < 0) {
                    minInterval = minFloor;
                }
            }
        } else {
            long custom = DurationKt.toDuration(interval.intValue(), DurationUnit.SECONDS);
            long minFloor = InterstitialDefaults.minInterval;
            if (Duration.compareTo_LRDsOJo_2(custom, minFloor) < 0) {
                minInterval = minFloor;
            } else {
                minInterval = custom;
            }
        }
        if (Duration.compareTo_LRDsOJo_2(timeSinceInterstitial, minInterval) < 0) {
            return;
        }
        // Reports only if visible was true when the state was copied.
        if (!wasVisible) {
            return;
        }
        // A ZERO previousStartTime reports 0 seconds since the last lost event.
        long timeSinceInterstitialLost = Duration.equals_impl0(prevStart, Duration.Companion.getZERO_UwyO8pc())
                ? Duration.Companion.getZERO_UwyO8pc() : deps.getTimeDiffer().getDiff_wmV0flA(prevStart);
        // Whole seconds are truncated to int, so 90.7 s reports 90.
        int timeSinceLostSeconds = (int)Duration.getInWholeSeconds_impl(timeSinceInterstitialLost);
        int timeSinceInterstitialSeconds = (int)Duration.getInWholeSeconds_impl(timeSinceInterstitial);
        // The first numeric slot carries seconds since previousStartTime, the second seconds since
        // startTime.
        Analytics.logEvent(deps.getAnalytics(), "interstitial_lost", false, false, null, null, null,
                timeSinceLostSeconds, timeSinceInterstitialSeconds, 0, 0, null, null, null, 7998);
    }
}
