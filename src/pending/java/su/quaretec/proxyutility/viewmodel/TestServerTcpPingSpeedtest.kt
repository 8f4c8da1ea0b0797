/*
 * Calls SpeedtestUtil.tcpPing with no arguments, so no server is chosen.
 */
package su.quaretec.proxyutility.viewmodel

import su.quaretec.proxyutility.util.SpeedtestUtil

internal suspend fun testServerTcpPingSpeedtest() {
    SpeedtestUtil.tcpPing()
}
