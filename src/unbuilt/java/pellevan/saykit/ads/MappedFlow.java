/*
 * Applies a mediator to a flow. Each collect subscribes to the wrapped flow anew and passes every
 * value through a MediatorCollector built around the downstream collector and the mediator. A
 * suspended collect returns COROUTINE_SUSPENDED, and completion returns Unit.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class MappedFlow implements Flow {
    public final MaxMediator mediator;
    public final Flow flow;

    public MappedFlow(MediatorFlow mediatorFlow, MaxMediator maxMediator) {
        this.flow = mediatorFlow;
        this.mediator = maxMediator;
    }

    @Override
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object result =
                this.flow.collect(new MediatorCollector(flowCollector, this.mediator), continuation);
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }
}
