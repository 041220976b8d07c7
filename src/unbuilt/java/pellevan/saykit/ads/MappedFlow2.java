/*
 * Wraps each downstream collector in a MappedFlowCollector and passes it to the source flow, so
 * values reach the caller only through that wrapper.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class MappedFlow2 implements Flow {
    public final Flow source;

    @Override
    public Object collect(FlowCollector collector, Continuation continuation) {
        MappedFlowCollector mapped = new MappedFlowCollector(collector);
        Object result = source.collect(mapped, continuation);
        // The suspension marker is returned unchanged so the calling coroutine suspends; any other
        // completion yields Unit.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }

    public MappedFlow2(RewardedEventSource source) {
        this.source = source;
    }
}
