/*
 * Holds two use cases, each created lazily on first access, then reused.
 */
package su.quaretec.proxyutility.domain.url

class SubItemUrlInteractor {
    val newDomainUseCase by lazy { NewDomainUseCase() }

    val newUrlUseCase by lazy { NewUrlUseCase() }
}
