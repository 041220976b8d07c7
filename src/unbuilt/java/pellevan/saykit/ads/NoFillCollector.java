/*
 * Collects Boolean emissions for a banner state. On each one, whatever its value, it logs and
 * clears the state's stored no-fill time.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class NoFillCollector implements FlowCollector<Boolean> {
    public NoFillCollector(AdBannerState state) {
        owner = state;
    }

    @Override
    public Object emit(Boolean bool, Continuation<? super Unit> continuation) {
        // The value is unboxed but not used, so a null emission throws NullPointerException here.
        bool.booleanValue();
        AdBannerState state = owner;
        ((DebugLogger) state.deps.getLogger())
                .log("[AdBannerNoFillTracker][clearTime]");
        state.noFillTime = null;
        return Unit.INSTANCE;
    }

    public final AdBannerState owner;
}
