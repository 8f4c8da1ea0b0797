/*
 * An empty interface with no members for implementers to satisfy.
 */
package su.quaretec.proxyutility.interfaces

interface SettingsFragmentStateListener {
}
