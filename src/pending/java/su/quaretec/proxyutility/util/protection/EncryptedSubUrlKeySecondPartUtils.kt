/*
 * Declares an empty class with no members or behaviour.
 */
package su.quaretec.proxyutility.util.protection

class EncryptedSubUrlKeySecondPartUtils
