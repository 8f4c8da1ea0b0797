package su.quaretec.proxyutility.util.pingIcmp

interface PingListener {
    /**
     * A ping ends either in a reply with its round-trip time or a timeout.
     */
    fun onReply(rtt: Long)
    fun onTimeout()
}
