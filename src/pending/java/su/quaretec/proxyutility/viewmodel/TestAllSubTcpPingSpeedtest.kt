/*
 * Hands the TCP ping to SpeedtestUtil.tcpPing, passing no arguments.
 */
package su.quaretec.proxyutility.viewmodel

import su.quaretec.proxyutility.util.SpeedtestUtil

internal suspend fun testAllSubTcpPingSpeedtest() {
    SpeedtestUtil.tcpPing()
}
