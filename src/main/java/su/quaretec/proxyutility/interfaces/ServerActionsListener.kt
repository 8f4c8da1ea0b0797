package su.quaretec.proxyutility.interfaces

/**
 * Actions on one server row, identified by its guid.
 */
interface ServerActionsListener {
    fun onDeleteServerClick(guid: String)
    fun onPingServerClick(guid: String)
}
