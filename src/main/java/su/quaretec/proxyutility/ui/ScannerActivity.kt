/*
 * The camera provider arrives asynchronously; its listener runs on the main thread and binds a
 * preview and a frame analysis to this activity's lifecycle. Frames are analyzed on a private
 * single-thread executor, and the analyzer reports through onScanResult, which switches back to
 * the UI thread before returning the result.
 */
package su.quaretec.proxyutility.ui

import android.content.Intent
import android.os.Bundle
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import su.quaretec.proxyutility.databinding.ActivityScannerBinding
import su.quaretec.proxyutility.util.qr.QRCodeImageAnalyzer

/**
 * Camera preview with the QR frame; the first code read goes back to the caller as SCAN_RESULT.
 * Without a camera the screen closes with no result.
 */
class ScannerActivity : BaseActivity(), ScannerCallback {
    /**
     * The QR analyzer reaches this screen through this property.
     */
    override val activity: ScannerActivity get() = this
    private lateinit var binding: ActivityScannerBinding
    /**
     * A single thread, so frames are analyzed one at a time; it is shut down in onDestroy.
     */
    private val analyzerExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScannerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            try {
                val preview = Preview.Builder().build().also { it.surfaceProvider = binding.preview.surfaceProvider }
                // Frames that arrive while one is being analyzed are dropped, except the newest.
                val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                    .also { it.setAnalyzer(analyzerExecutor, QRCodeImageAnalyzer(this)) }
                providerFuture.get().bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (e: Exception) {
                // A failed bind, such as no back camera, finishes without setResult, so the caller
                // gets a cancelled result.
                finish()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Called from the analyzer thread.
     */
    fun onScanResult(text: String) {
        runOnUiThread {
            setResult(RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        analyzerExecutor.shutdown()
    }
}
