/*
 * Cold flow counting milliseconds up from initialDelay, emitting once per second until its
 * collector is cancelled.
 */
package su.quaretec.proxyutility.viewmodel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow

internal fun initTimer(initialDelay: Long) = flow<Long> {
    var curTime = initialDelay
    while (true) {
        emit(curTime)  // 立即更新一次
        delay(1000L)
        curTime += 1000
    }
}
