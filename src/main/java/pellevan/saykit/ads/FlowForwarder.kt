/*
 * Re-emits every value from source into the given collector in order, suspending until source
 * completes or fails.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FlowForwarder(private val source: Flow<Any>) {
    suspend fun run(collector: FlowCollector<Any>) {
        source.collect { value -> collector.emit(value) }
    }
}
