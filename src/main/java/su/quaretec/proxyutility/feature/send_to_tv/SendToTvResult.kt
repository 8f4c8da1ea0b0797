/*
 * A closed set of send results: success, or one of four failures, of which two carry a status code
 * or a string resource id.
 */
package su.quaretec.proxyutility.feature.send_to_tv

import androidx.annotation.StringRes

sealed interface SendToTvResult {
    data object Success : SendToTvResult

    data object ApiNoInternetError : SendToTvResult

    data class ApiSendError(
        val statusCode: Int,
    ) : SendToTvResult

    data class SocketSendError(
        @param:StringRes val reasonRes: Int,
    ) : SendToTvResult

    data object UnknownError : SendToTvResult
}
