/*
 * Flow collector that ignores the value emitted. Each time, it writes a log line and stores the
 * current time, boxed as a Duration, as the banner state's initTime. It then returns Unit without
 * suspending.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.time.Duration;

import kotlinx.coroutines.flow.FlowCollector;

public final class AdBannerInitCollector implements FlowCollector {
    public final AdBannerState state;

    public AdBannerInitCollector(AdBannerState state) {
        this.state = state;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        DebugLogger logger = (DebugLogger) state.deps.getLogger();
        logger.log("[AdBannerNoFillTracker][initTime]");
        state.initTime = Duration.box_impl(state.deps.getCurrentDuration().getValue());
        return Unit.INSTANCE;
    }
}
