package su.quaretec.proxyutility.extension

import kotlinx.coroutines.flow.MutableStateFlow

/** Updates value of a [MutableStateFlow] using [function] */
inline fun <T> MutableStateFlow<T>.update(function: (T) -> T) {
	while (true) {
		val prevValue = value
		val nextValue = function(prevValue)
		// Retries if another writer changed value meanwhile, so function may run several times.
		if (compareAndSet(prevValue, nextValue)) {
			return
		}
	}
}
