/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package su.quaretec.proxyutility.interfaces

interface ConfigGroupAdapterActionsListener
