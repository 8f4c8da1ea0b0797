/*
 * Declares an empty use-case class with no members or behavior.
 */
package su.quaretec.proxyutility.feature.send_to_tv

class BuildSharingUrlUseCase
