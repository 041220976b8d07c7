/*
 * Forwards only ReadyEvent values downstream; a null or non-Event value makes the cast throw.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.flow.FlowCollector

class TypeFilteringCollector(
    val downstream: FlowCollector<Any?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if ((value as Event) is ReadyEvent) {
            downstream.emit(value)
        }
    }
}
