/*
 * Checks the latency probes. tcpPing times a socket connect, and on failure it returns null and
 * reports the error through its callback. release() cuts short a connect that is still pending.
 * pingIcmp reports through PingListener. realPing runs a config through the core against a local
 * HTTP server that is set as the delay test URL.
 */
package su.quaretec.proxyutility.util

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import su.quaretec.proxyutility.ui.loopbackHost
import su.quaretec.proxyutility.util.pingIcmp.PingListener

@RunWith(RobolectricTestRunner::class)
class SpeedtestUtilTest {
    private val loopback = InetAddress.getByName("127.0.0.1")

    @Test
    fun tcpPingTimesAListeningPortAndFailsOnAClosedOne() {
        val errors = ArrayList<Throwable>()
        // Port 0 takes any free port. While the socket listens, the connect succeeds and a
        // positive delay is returned with no error reported.
        ServerSocket(0, 50, loopback).use { server ->
            assertTrue(SpeedtestUtil.tcpPing("127.0.0.1", server.localPort) { errors.add(it) }!! > 0)
        }
        assertEquals(0, errors.size)
        // The port is read and the socket closed, so nothing listens there. The connect is
        // refused, null is returned and exactly one error is reported.
        val closedPort = ServerSocket(0, 50, loopback).use { it.localPort }
        assertNull(SpeedtestUtil.tcpPing("127.0.0.1", closedPort) { errors.add(it) })
        assertEquals(1, errors.size)
    }

    @Test
    fun releaseEndsATcpPingStillConnecting() {
        // A full accept queue leaves the next connect waiting for the timeout.
        ServerSocket(0, 1, loopback).use { server ->
            val queued = List(2) { Socket().apply { connect(server.localSocketAddress, 300) } }
            // The variable starts as 0 and not null, so assertNull proves that tcpPing itself
            // returned null after release.
            var delay: Long? = 0L
            val ping = thread { delay = SpeedtestUtil.tcpPing("127.0.0.1", server.localPort) {} }
            // The sleep gives the thread time to start its connect before release() is called.
            Thread.sleep(300)
            SpeedtestUtil.release()
            // The join waits at most one second. A thread still alive after that would mean
            // release() did not end the waiting connect.
            ping.join(1000)
            assertTrue(!ping.isAlive)
            assertNull(delay)
            queued.forEach { it.close() }
        }
    }

    @Test
    fun icmpPingReportsAReplyOrTheFailure() = runBlocking {
        val results = ArrayList<Long?>()
        val listener = object : PingListener {
            override fun onPing(latency: Long) { results.add(latency) }
            override fun onPingException() { results.add(null) }
        }
        // Results are appended in call order, so index 0 is the loopback reply and index 1 is the
        // failure caused by the malformed host "[::1".
        SpeedtestUtil.pingIcmp("127.0.0.1", listener)
        SpeedtestUtil.pingIcmp("[::1", listener)
        assertTrue(results[0]!! > 0)
        assertNull(results[1])
    }

    @Test
    fun realPingGoesThroughTheCoreWithAValidConfigOnly() {
        // A local HTTP server stands in for the delay test target, so the real ping reaches only
        // 127.0.0.1.
        val server = loopbackHost("")
        try {
            MmkvManager.settingsStorage.encode("pref_delay_test_url", "http://127.0.0.1:${server.address.port}/")
            // The empty config "{}" yields a non-negative delay, while unparseable text yields -1.
            assertTrue(SpeedtestUtil.realPing("{}") >= 0)
            assertEquals(-1L, SpeedtestUtil.realPing("not a config"))
        } finally {
            server.stop(0)
        }
    }
}
