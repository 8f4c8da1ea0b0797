package su.quaretec.proxyutility.extension

import java.util.concurrent.CancellationException

/**
 * Same as regular `runCatching`, but rethrows [InterruptedException] and [CancellationException].
 */
inline fun <R> runCatchingNonCancellation(block: () -> R) = runCatching { block() }.onFailure { throwable ->
	if (throwable is InterruptedException || throwable is CancellationException) throw throwable
}
