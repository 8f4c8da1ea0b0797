/*
 * Declares a class with no members and no constructor parameters.
 */
package su.quaretec.proxyutility.ui

class DialogInputCustomKt {
}
