package su.quaretec.proxyutility.domain.url

import unnamed.DependencyFactory

class SubItemUrlInteractor {
    /**
     * Built once on first read and then reused; default lazy synchronizes that first read.
     */
    val primaryLazy = lazy(DependencyFactory(21))

    val secondaryLazy = lazy(DependencyFactory(22))
}
