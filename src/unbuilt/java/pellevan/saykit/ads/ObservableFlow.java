/*
 * Wraps a MutableStateFlow in a Flow whose collect passes each state through a StateCollector
 * built around the downstream collector. A StateFlow collection does not end normally, so the call
 * lasts until the collecting coroutine is cancelled.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.MutableStateFlow;

public final class ObservableFlow implements Flow {
    public final Flow flow;

    public ObservableFlow(MutableStateFlow mutableStateFlow) {
        this.flow = mutableStateFlow;
    }

    @Override
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object result =
                this.flow.collect(new StateCollector(flowCollector), continuation);
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }
}
