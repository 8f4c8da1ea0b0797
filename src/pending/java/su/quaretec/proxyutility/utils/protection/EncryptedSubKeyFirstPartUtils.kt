package su.quaretec.proxyutility.utils.protection

/**
 * Declares no members, so it holds no state and no behavior.
 */
class EncryptedSubKeyFirstPartUtils
