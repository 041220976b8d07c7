/*
 * Forwards only false values downstream; a null or non-Boolean value makes the cast throw.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.flow.FlowCollector

class FilteringCollector(
    val downstream: FlowCollector<Any?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (!(value as Boolean)) {
            downstream.emit(value)
        }
    }
}
