/*
 * Lists the outcomes of creating a profile: failure, a new profile, or an update.
 */
package su.quaretec.proxyutility.util.enums

enum class StateCreateProfile { FAILURE, CREATE, UPDATE }
