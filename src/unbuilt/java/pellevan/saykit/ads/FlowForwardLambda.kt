/*
 * Flow-builder body that collects the wrapped flow, passing it the outer collector wrapped in
 * CollectorAdapter.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FlowForwardLambda(
    private val flow: Flow<Any>,
) : suspend (FlowCollector<Any>) -> Unit {
    override suspend fun invoke(flowCollector: FlowCollector<Any>) {
        flow.collect(CollectorAdapter(flowCollector))
    }
}
