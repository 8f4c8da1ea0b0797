package su.quaretec.proxyutility.extension

import androidx.annotation.StringRes
import androidx.work.ListenableWorker

/** Gets string from android resources */
fun ListenableWorker.getString(@StringRes resourceId: Int) =
applicationContext.getString(resourceId)
