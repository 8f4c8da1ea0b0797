/*
 * Exception with no message or cause, so callers can only tell it apart by its type.
 */
package su.quaretec.proxyutility.network

class SubscriptionImportException : Exception()
