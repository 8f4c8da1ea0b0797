/*
 * Declares an empty class with no members and no behaviour of its own.
 */
package su.quaretec.proxyutility.util.protection

class SignatureUtils
