/*
 * Flow that collects the wrapped MutableStateFlow through a StateFlowCollector wrapped around the
 * downstream collector. When the upstream suspends, it returns the suspension marker; otherwise it
 * returns Unit.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.MutableStateFlow;

public final class StateFlowWrapper implements Flow {
    public final Flow upstream;

    public StateFlowWrapper(MutableStateFlow mutableStateFlow) {
        this.upstream = mutableStateFlow;
    }

    @Override
    public Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object collect = this.upstream.collect(new StateFlowCollector(flowCollector), continuation);
        // Passing the marker through tells the caller to suspend; any other result means
        // collection finished and becomes Unit.
        if (collect == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return collect;
        }
        return Unit.INSTANCE;
    }
}
