/*
 * Mirrors the timer flow from initTimer(interval) into elapsed, which is reset to null once
 * collection ends, including on cancellation.
 */
package su.quaretec.proxyutility.viewmodel

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.onCompletion

class StartTimerAction(
    private val viewModel: MainViewModel,
    private val interval: Long
) {
    suspend fun run() = with(viewModel) {
        // A conflated buffer drops ticks the collector has not read yet, so elapsed only gets the
        // latest one.
        val flow = initTimer(interval).buffer(Channel.CONFLATED)
        flow.onCompletion {
            elapsed.value = null
        }.collect {
            elapsed.value = it
        }
    }
}
