/*
 * Collects the stored upstream flow through a FlowCollectorMapper that wraps the downstream
 * collector, so upstream collection drives every emission.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Passes each upstream value through FlowCollectorMapper before it reaches the downstream
 * collector.
 */
public final class FlowMapper implements Flow {
    public final Flow upstream;

    public FlowMapper(Flow flow) {
        this.upstream = flow;
    }

    @Override
    public Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object result = this.upstream.collect(new FlowCollectorMapper(flowCollector), continuation);
        // If upstream suspends, the COROUTINE_SUSPENDED marker must be returned unchanged so the
        // caller suspends too; any other result means collection completed, and Unit is returned
        // instead.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
