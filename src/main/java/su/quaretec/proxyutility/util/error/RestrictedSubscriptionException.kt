/*
 * Carries no message or cause, so only its type distinguishes it from other exceptions.
 */
package su.quaretec.proxyutility.util.error

class RestrictedSubscriptionException : Exception()
