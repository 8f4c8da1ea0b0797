/*
 * Declares an empty singleton object with no members or behavior.
 */
package su.quaretec.proxyutility.util.protection

object EnvironmentRootUtils
