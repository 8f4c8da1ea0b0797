/*
 * Suspends just to call SpeedtestUtil.prepareTcpPing, with no model or group passed in.
 */
package su.quaretec.proxyutility.viewmodel

import su.quaretec.proxyutility.util.SpeedtestUtil

suspend fun testSubTcpPing() {
    SpeedtestUtil.prepareTcpPing()
}
