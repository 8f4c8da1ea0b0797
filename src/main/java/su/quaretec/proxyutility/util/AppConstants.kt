/*
 * Declares AppConstants as a class with no members.
 */
package su.quaretec.proxyutility.util

class AppConstants
