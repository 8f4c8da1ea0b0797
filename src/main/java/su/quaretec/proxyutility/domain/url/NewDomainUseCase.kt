/*
 * Empty class with no members, so instances carry no state.
 */
package su.quaretec.proxyutility.domain.url

class NewDomainUseCase
