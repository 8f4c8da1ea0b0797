/*
 * Exposes state as a StateFlow; covariant S lets a subtype's holder serve where a supertype's
 * holder is expected.
 */
package su.quaretec.proxyutility.interfaces

import kotlinx.coroutines.flow.StateFlow

interface StateHolder<out S> {
    val state: StateFlow<S>
}
