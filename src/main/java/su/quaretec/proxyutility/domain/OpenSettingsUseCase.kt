/*
 * Declares an empty class with no constructor parameters or members.
 */
package su.quaretec.proxyutility.domain

class OpenSettingsUseCase
