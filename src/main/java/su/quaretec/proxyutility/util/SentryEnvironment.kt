/*
 * Declares an empty class with no members, arguments or behaviour.
 */
package su.quaretec.proxyutility.util

class SentryEnvironment
