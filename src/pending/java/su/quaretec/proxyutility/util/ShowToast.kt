package su.quaretec.proxyutility.util

import android.os.Looper
import su.quaretec.proxyutility.extension.toast

fun showToast(repository: RouteSettingsRepository, message: String) {
    Looper.getMainLooper()
    RouteSettingsRepository.context.toast(message)
}
