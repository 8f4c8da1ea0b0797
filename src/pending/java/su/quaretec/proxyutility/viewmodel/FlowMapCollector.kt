/*
 * Turns each emitted value, which must be a List or the cast throws, into true only when that list
 * and the stored settings ids are both non-empty.
 */
package su.quaretec.proxyutility.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import su.quaretec.proxyutility.util.MmkvManager

class FlowMapCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        collector.emit(
            ((value as List<*>).isNotEmpty() &&
                    !MmkvManager.settings().ids().isNullOrEmpty()),
        )
    }
}
