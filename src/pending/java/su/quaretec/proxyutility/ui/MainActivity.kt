/*
 * Holds more members of the main screen activity: a fetch-and-import of a custom JSON URL,
 * clipboard and subscription imports through importBatchConfigWithDefaults, a JSON import with a
 * size limit and log output, and a helper that suspends until a LiveData changes.
 * importConfigViaSub reports to its listener on the main thread after the import returns.
 */
package su.quaretec.proxyutility.ui

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.interfaces.ImportConfigViaSubResultListener
import su.quaretec.proxyutility.util.Utils
import su.quaretec.proxyutility.viewmodel.MainViewModel

class MainActivity
{

    // A fetch failure other than cancellation becomes "", which is passed to importJsonText on
    // Main.
    private fun importConfigCustomUrl(url: String) {
        lifecycleScope.launch {
            val configText = try {
                Utils.fetch(url).body
            } catch (e: Throwable) {
                // Отмену и прерывание пробрасываем дальше
                if (e is InterruptedException || e is CancellationException) throw e
                null
            } ?: ""

            launch(Dispatchers.Main) {
                importJsonText(configText)
            }
        }
    }

    private suspend fun importConfigViaSub(
        it: String,
        subName: String,
        intentFileName: String,
        showDialogLoader: Boolean,
        listener: ImportConfigViaSubResultListener?
    ) {
        // The result is true when the import updated something.
        val updateTo = importBatchConfigWithDefaults(it, subName, intentFileName)

        lifecycleScope.launch(Dispatchers.Main) {
            // The progress dialog is shown only when the loader was not requested and the import
            // returned true. The listener runs in both cases.
            if (!showDialogLoader && updateTo) {
                DialogSubscriptionUpdateProgress.show(supportFragmentManager)
            }
            listener?.onResult()
        }
    }

    private fun importClipboardText(str: String) {
        lifecycleScope.launch {
            // The clipboard text is trimmed before import.
            importBatchConfigWithDefaults(str.trim())
        }
    }

    private
    // Always true, so every log call in importJsonText writes.
    val verboseLog = true

    private fun importJsonText(json: String) {
        if (verboseLog){
            Log.i(ANG_PACKAGE, "Processing JSON import request, length: ${json.length}")
        }

        try {
            // The limit counts chars. For example, 5,242,881 chars are refused with the "too
            // large" toast.
            val maxSize = 5 * 1024 * 1024 // 5 MB

            if (json.length > maxSize) {
                if (verboseLog){
                    Log.w(ANG_PACKAGE, "JSON too large: ${json.length} bytes > $maxSize bytes")
                }

                toastError(R.string.toast_too_large)

                return
            }

            if (verboseLog){
                Log.d(ANG_PACKAGE, "JSON size within limits: ${json.length} bytes")
            }

            if (verboseLog){
                Log.i(ANG_PACKAGE, "Attempting to convert JSON to profile format")

            }
            val configResult = json.apply { Utils.getInboundHttpPort() }

            when {

                configResult != null -> {


                    importCustomizeConfig(gson.toJson(configResult))
                    if (verboseLog) {
                        Log.i(ANG_PACKAGE, "Custom config imported successfully")
                    }
                }
                // Text mentioning "inbounds" gets the invalid-config toast instead of the generic
                // failure.
                json.contains("inbounds") -> {
                    if (verboseLog) {
                        Log.w(ANG_PACKAGE, "JSON contains inbounds but conversion failed")
                    }
                    toastError(R.string.toast_config_file_invalid)
                }
                else -> {
                    if (verboseLog) {
                        Log.w(ANG_PACKAGE, "Failed to convert JSON to profile format")
                    }
                    toastError(R.string.toast_failure)
                }
            }

        } catch (e: Exception) {
            // Exceptions are logged only; no toast is shown.
            if (verboseLog) {
                Log.e(ANG_PACKAGE, "Error importing JSON text: ${e.message}")
            }
        }
    }

    private suspend fun loadConfigText() {
        Utils.prepareConfigText(this)
    }

// Универсально ожидать изменение значения LiveData из любой корутины
    private suspend fun observeAntiFilterState(
        liveData: MutableLiveData<MainViewModel.AntiFilterState>,
        resultRef: Ref.ObjectRef<Any?>
    ) {
        // Resumes with the first value that differs from the one seen at the start. observeForever
        // delivers the current value at once, which equals that first value and is ignored. For
        // example, NOT_RUNNING then STARTED resumes with STARTED. The observer is removed after it
        // resumes, or on cancellation.
        resultRef.element = suspendCancellableCoroutine { continuation ->
            val initial = liveData.value
            var observer: Observer<MainViewModel.AntiFilterState>? = null

            observer = Observer { state ->
                if (state != initial) {
                    if (!continuation.isCancelled) {
                        continuation.resume(state)
                        observer?.let { liveData.removeObserver(it) }
                    }
                }
            }

            liveData.observeForever(observer)

            continuation.invokeOnCancellation {
                observer?.let { liveData.removeObserver(it) }
            }
        }
    }
}
