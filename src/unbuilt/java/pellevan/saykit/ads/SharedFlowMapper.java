/*
 * Flow that collects the wrapped MutableSharedFlow and passes each value through a
 * SharedFlowCollectorMapper around the downstream collector. When the upstream collect suspends,
 * its marker is returned unchanged; otherwise the result is Unit.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.MutableSharedFlow;

public final class SharedFlowMapper implements Flow {
    public final Flow upstream;

    public SharedFlowMapper(MutableSharedFlow mutableSharedFlow) {
        this.upstream = mutableSharedFlow;
    }

    @Override
    public Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object collect = this.upstream.collect(new SharedFlowCollectorMapper(flowCollector), continuation);
        // Returning the suspension marker as is lets the caller's coroutine suspend instead of
        // treating collection as finished.
        if (collect == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return collect;
        }
        return Unit.INSTANCE;
    }
}
