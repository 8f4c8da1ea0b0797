/*
 * Ends speed testing by calling SpeedtestUtil.release from a suspending context.
 */
package su.quaretec.proxyutility.viewmodel

import su.quaretec.proxyutility.util.SpeedtestUtil

suspend fun stopSpeedtest() {
    SpeedtestUtil.release()
}
