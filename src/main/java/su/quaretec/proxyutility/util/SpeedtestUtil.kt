package su.quaretec.proxyutility.util

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructTimeval
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import libxray.Libxray
import libxray.XRayVPNServiceSupportsSet
import su.quaretec.proxyutility.util.pingIcmp.EchoPacketBuilder
import su.quaretec.proxyutility.util.pingIcmp.PingListener

/** Delay tests of servers: TCP connect, ICMP echo and real ping through the core. */
object SpeedtestUtil {
    private const val TIMEOUT_MS = 3000
    private const val ICMP_ECHO_REQUEST: Byte = 8
    private const val ICMP_ECHO_REPLY: Byte = 0
    private const val ICMP_PAYLOAD_SIZE = 56

    /** Sockets of TCP pings under way; release() closes them, which ends those pings as failed. */
    private val tcpSockets: MutableSet<Socket> = Collections.synchronizedSet(HashSet())

    /** Time in ms to open a TCP connection to [host]:[port], or null when it fails (the failure goes to [onError]). */
    fun tcpPing(host: String, port: Int, onError: (Throwable) -> Unit): Long? {
        val socket = Socket()
        tcpSockets.add(socket)
        return try {
            val start = System.nanoTime()
            socket.connect(InetSocketAddress(host, port), TIMEOUT_MS)
            elapsedMillis(start)
        } catch (e: IOException) {
            onError(e)
            null
        } finally {
            tcpSockets.remove(socket)
            socket.close()
        }
    }

    /** Stops the speed test: the TCP pings still connecting fail. */
    fun release() {
        synchronized(tcpSockets) {
            tcpSockets.forEach { it.close() }
            tcpSockets.clear()
        }
    }

    /**
     * One ICMP echo to [host] over an unprivileged ICMP datagram socket (the kernel sets the echo id
     * and answers only this socket). Where the platform gives no such socket, its own reachability
     * echo (InetAddress.isReachable) is timed instead. The round trip in ms goes to onPing; a
     * failure or no reply in time goes to onPingException.
     */
    suspend fun pingIcmp(host: String, listener: PingListener) = withContext(Dispatchers.IO) {
        try {
            val address = InetAddress.getByName(host)
            val start = System.nanoTime()
            val fd = try {
                Os.socket(OsConstants.AF_INET, OsConstants.SOCK_DGRAM, OsConstants.IPPROTO_ICMP)
            } catch (e: ErrnoException) {
                null
            }
            if (fd == null) {
                if (!address.isReachable(TIMEOUT_MS)) throw IOException("no echo reply")
            } else {
                try {
                    Os.setsockoptTimeval(
                        fd, OsConstants.SOL_SOCKET, OsConstants.SO_RCVTIMEO, StructTimeval.fromMillis(TIMEOUT_MS.toLong())
                    )
                    Os.sendto(fd, EchoPacketBuilder(ICMP_ECHO_REQUEST, ByteArray(ICMP_PAYLOAD_SIZE)).build(), 0, address, 0)
                    val reply = ByteBuffer.allocate(EchoPacketBuilder.HEADER_SIZE + ICMP_PAYLOAD_SIZE)
                    val size = Os.recvfrom(fd, reply, 0, null)
                    if (size < EchoPacketBuilder.HEADER_SIZE || reply.get(0) != ICMP_ECHO_REPLY) throw IOException("no echo reply")
                } finally {
                    Os.close(fd)
                }
            }
            listener.onPing(elapsedMillis(start))
        } catch (e: Throwable) {
            // Interruption and cancellation are rethrown; every other failure is reported to the listener.
            if (e is InterruptedException || e is CancellationException) throw e
            listener.onPingException()
        }
    }

    /**
     * Real ping: the delay of the test URL (`pref_delay_test_url`) through a core started with
     * [config], or -1 when the core refuses the config or the URL does not answer.
     */
    fun realPing(config: String): Long {
        val point = Libxray.newXRayPoint(testCoreCallbacks, false)
        return try {
            point.coreStartLoop(config)
            point.measureDelay(delayTestUrl())
        } catch (e: Exception) {
            -1L
        } finally {
            point.coreStopLoop()
        }
    }

    fun delayTestUrl(): String =
        MmkvManager.settingsStorage.decodeString("pref_delay_test_url").takeIf { !it.isNullOrEmpty() }
            ?: "https://www.gstatic.com/generate_204"

    /** A test core runs no tunnel: its sockets need no protection and it has nothing to set up. */
    private val testCoreCallbacks = object : XRayVPNServiceSupportsSet {
        override fun onEmitStatus(status: Long, message: String?) = 0L
        override fun protect(fd: Long) = true
        override fun prepare() = 0L
        override fun setup(s: String?) = 0L
        override fun shutdown() = 0L
    }

    /** Rounded up, so a reply under a millisecond still counts as a positive delay. */
    private fun elapsedMillis(start: Long) = (System.nanoTime() - start + 999_999) / 1_000_000
}
