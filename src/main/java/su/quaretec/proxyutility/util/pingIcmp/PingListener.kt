package su.quaretec.proxyutility.util.pingIcmp

interface PingListener {
    /**
     * A ping ends either in a reply with its round-trip time or an exception (timeout included).
     */
    fun onPing(latency: Long)
    fun onPingException()
}
