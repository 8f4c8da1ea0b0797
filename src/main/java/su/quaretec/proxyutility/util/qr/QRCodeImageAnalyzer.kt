/*
 * Decodes QR codes from camera analysis frames with ZXing and passes the text to the callback's
 * activity. Each frame becomes a bitmap and then an RGB luminance source. Decoding tries the
 * normal image first, then its inverse. A frame where both attempts fail is dropped silently, and
 * the frame is closed on every path.
 */
package su.quaretec.proxyutility.util.qr

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.internal.utils.ImageUtil

import com.google.zxing.BinaryBitmap
import com.google.zxing.InvertedLuminanceSource
import com.google.zxing.LuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.qrcode.QRCodeReader

import java.util.concurrent.CancellationException

import su.quaretec.proxyutility.ui.ScannerCallback

class QRCodeImageAnalyzer(
    private val callback: ScannerCallback,
) : ImageAnalysis.Analyzer {
    private val reader = QRCodeReader()

    override fun analyze(proxy: ImageProxy) {
        try {
            runCatchingCancellable {
                val bitmap = ImageUtil.createBitmapFromImageProxy(proxy)
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)

                // The inverted source covers light-on-dark codes. getOrThrow makes a second
                // failure throw, and the outer wrapper swallows it.
                val result = source.decodeQr()
                    .getOrElse { source.invert().decodeQr().getOrThrow() }
                    .text

                // A result whose text is null finishes the activity instead of reporting a scan.
                if (result != null) {
                    callback.activity.onScanResult(result)
                } else {
                    callback.activity.finish()
                }
            }
        } finally {
            // The frame is closed on every path; until it is, the analyzer receives no further
            // frames.
            proxy.close()
        }
    }

    private fun LuminanceSource.invert() = InvertedLuminanceSource(this)

    private fun LuminanceSource.decodeQr() = runCatchingCancellable {
        reader.decode(BinaryBitmap(GlobalHistogramBinarizer(this)))
    }

    // Like runCatching, but lets interruption and cancellation propagate
    private inline fun <T> runCatchingCancellable(block: () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: Throwable) {
            if (e is InterruptedException || e is CancellationException) {
                throw e
            }
            Result.failure(e)
        }
    }
}
