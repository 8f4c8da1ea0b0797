/*
 * Declares a class with no members and no constructor parameters.
 */
package su.quaretec.proxyutility.interfaces

class StateHolderKt
