package su.quaretec.proxyutility.extension

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches coroutine inside the scope in safe manner.
 *
 * @param dispatcher the Dispatcher to use for the coroutine. Default value is [Dispatchers.Default].
 * @param function the suspended function that will be executed within the coroutine scope.
 * @return this function returns a reference to the newly launched coroutine as a [Job].
 *
 */
fun CoroutineScope.launchSafely(
	dispatcher: CoroutineDispatcher = Dispatchers.Default,
	function: suspend CoroutineScope.() -> Unit,
): Job = launch(context = dispatcher + defaultExceptionHandler) {
	// The handler only catches failures when this launch is a root coroutine; a regular parent job
	// receives them instead.
	function()
}

/**
 * A getter, so each read builds a new handler; the failure is dropped, neither logged nor
 * rethrown.
 */
val defaultExceptionHandler: CoroutineExceptionHandler
	get() = CoroutineExceptionHandler { _, throwable ->
		// the failure is only turned into text, nothing is rethrown
		throwable.toString()
	}
