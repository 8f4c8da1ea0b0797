/*
 * Feeds a fake CameraX frame containing a QR code to QRCodeImageAnalyzer attached to a
 * ScannerActivity. It expects the decoded text as the SCAN_RESULT extra, the activity finishing
 * and the frame closed. frame() draws the QR matrix into a bitmap, compresses it, and wraps the
 * bytes as the only plane of a JPEG-format ImageProxy. Native graphics mode lets the pixel writes
 * and the compression run on real bitmaps.
 */
package su.quaretec.proxyutility.util.qr

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import su.quaretec.proxyutility.ui.ScannerActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QRCodeImageAnalyzerTest {
    /** A camera frame as CameraX hands a JPEG capture: one plane holding the encoded image. */
    private fun frame(text: String): ImageProxy {
        // The matrix is 300×300, the same size that the ImageProxy reports for its width, height
        // and crop rectangle.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        // Each set module becomes a black pixel and each unset module a white one, giving full
        // contrast for the decoder.
        for (x in 0 until 300) for (y in 0 until 300) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        // The plane holds compressed image bytes and no raw pixel rows, which is why both strides
        // are zero.
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }
        return object : ImageProxy {
            /**
             * The flag is exposed through toString because the anonymous object's own members are
             * not visible through the ImageProxy type.
             */
            var closed = false
            override fun close() { closed = true }
            override fun getCropRect() = Rect(0, 0, 300, 300)
            override fun setCropRect(rect: Rect?) {}
            override fun getFormat() = ImageFormat.JPEG
            override fun getHeight() = 300
            override fun getWidth() = 300
            override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(plane)
            /**
             * Any read of the image info throws, so the test fails if the analyzer touches it.
             */
            override fun getImageInfo(): ImageInfo = error("not read")
            override fun getImage() = null
            override fun toString() = "closed=$closed"
        }
    }

    @Test
    fun decodedFrameIsTheScanResult() {
        val activity = Robolectric.buildActivity(ScannerActivity::class.java).create().get()
        val image = frame("vless://u@a.org:443#qr")
        QRCodeImageAnalyzer(activity).analyze(image)
        // The result and finish are delivered through the main looper, so it is drained before the
        // checks.
        ShadowLooper.idleMainLooper()
        assertEquals("vless://u@a.org:443#qr", shadowOf(activity).resultIntent.getStringExtra("SCAN_RESULT"))
        assertTrue(activity.isFinishing)
        // The analyzer must close the frame after use, or CameraX would get no further frames.
        assertEquals("closed=true", image.toString())
    }
}
