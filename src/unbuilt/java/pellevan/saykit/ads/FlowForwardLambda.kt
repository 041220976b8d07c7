package pellevan.saykit.ads

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FlowForwardLambda : suspend (FlowCollector<Any>) -> Unit {
    private val flow: Flow<Any>

    constructor(flow: Flow<Any>) {
        this.flow = flow
    }

    override suspend fun invoke(flowCollector: FlowCollector<Any>) {
        // Each upstream value is passed on through CollectorAdapter, and this suspends until the
        // flow completes.
        this.flow.collect(CollectorAdapter(flowCollector))
    }
}
