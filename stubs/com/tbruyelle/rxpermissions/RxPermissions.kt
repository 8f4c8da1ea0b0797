// Replacement for RxPermissions in its RxJava 1 form (com.tbruyelle.rxpermissions), which Maven Central does not
// serve: the platform's permission check, and the activity-result request for what is not granted yet. The
// Observable emits true when all the permissions are granted.
package com.tbruyelle.rxpermissions

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import rx.Observable

class RxPermissions(private val activity: ComponentActivity) {
    fun request(vararg permissions: String): Observable<Boolean> = Observable.unsafeCreate { subscriber ->
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            subscriber.onNext(true)
            subscriber.onCompleted()
            return@unsafeCreate
        }
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register(
            "RxPermissions#" + nextKey++, ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher?.unregister()
            subscriber.onNext(permissions.all { result[it] == true })
            subscriber.onCompleted()
        }
        launcher.launch(arrayOf(*permissions))
    }

    private companion object {
        var nextKey = 0
    }
}
