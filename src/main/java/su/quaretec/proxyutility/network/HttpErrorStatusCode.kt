package su.quaretec.proxyutility.network

/**
 * An HTTP error answer: the status code and its text.
 */
data class HttpErrorStatusCode(val code: Int, val description: String)
