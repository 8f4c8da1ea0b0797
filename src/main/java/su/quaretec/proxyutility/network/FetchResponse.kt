package su.quaretec.proxyutility.network

/**
 * An HTTP answer: the body, and for a non-2xx status its code and text.
 */
data class FetchResponse(val isSuccess: Boolean, val body: String?, val errorCode: HttpErrorStatusCode?)
