package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.time.Duration;

import kotlinx.coroutines.flow.FlowCollector;

public final class AdBannerInitCollector implements FlowCollector {
    public final AdBannerState state;

    public AdBannerInitCollector(AdBannerState tracker) {
        this.state = tracker;
    }

    /**
     * Ignores the emitted value. Each emission overwrites initTime with the current time, boxed
     * because the field holds a Duration object.
     */
    @Override
    public Object emit(Object value, Continuation continuation) {
        AdBannerState tracker = state;
        DebugLogger logger = (DebugLogger) tracker.deps.getLogger();
        logger.log("[AdBannerNoFillTracker][initTime]");
        tracker.initTime = Duration.box_impl(tracker.deps.getCurrentDuration().getValue_UwyO8pc());
        return Unit.INSTANCE;
    }
}
