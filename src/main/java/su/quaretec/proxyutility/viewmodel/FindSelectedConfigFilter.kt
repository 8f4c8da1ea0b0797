/*
 * Passes each emitted list on to the downstream collector, dropping empty lists.
 */
package su.quaretec.proxyutility.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class FindSelectedConfigFilter<T>(
    private val downstream: FlowCollector<T>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Any non-list value throws ClassCastException here.
        val list = value as List<*>
        if (list.isNotEmpty()) {
            downstream.emit(value)
        }
    }
}
