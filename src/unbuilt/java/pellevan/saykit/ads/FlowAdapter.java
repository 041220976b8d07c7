/*
 * Collects the upstream flow with the caller's collector wrapped in a ForwardingCollector.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class FlowAdapter implements Flow {
    public final Flow upstream;

    public FlowAdapter(UpstreamFlow source) {
        
        this.upstream = source;
    }

    @Override
    public Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object result = upstream.collect(new ForwardingCollector(flowCollector), continuation);
        // The COROUTINE_SUSPENDED marker is passed back unchanged so the caller suspends. Any
        // other result becomes Unit, because collect completes with no value.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }
}
