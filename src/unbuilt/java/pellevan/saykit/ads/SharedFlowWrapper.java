/*
 * Flow that collects the wrapped MutableSharedFlow through a SharedFlowCollector wrapped around
 * the downstream collector. When the upstream suspends, it returns the suspension marker;
 * otherwise it returns Unit.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.MutableSharedFlow;

public final class SharedFlowWrapper implements Flow {
    public final Flow upstream;

    public SharedFlowWrapper(MutableSharedFlow mutableSharedFlow) {
        this.upstream = mutableSharedFlow;
    }

    @Override
    public Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object collect = this.upstream.collect(new SharedFlowCollector(flowCollector), continuation);
        // Passing the marker through tells the caller to suspend; any other result means
        // collection finished and becomes Unit.
        if (collect == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return collect;
        }
        return Unit.INSTANCE;
    }
}
