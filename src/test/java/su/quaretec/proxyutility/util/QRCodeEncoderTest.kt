/*
 * Encodes a share link with Cyrillic remarks into a bitmap with QRCodeEncoder, then decodes the
 * bitmap's pixels with ZXing's reader. The exact link must come back, so the encoding must keep
 * the non-ASCII text intact.
 */
package su.quaretec.proxyutility.util

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QRCodeEncoderTest {
    @Test
    fun qrCodeDecodesBackToTheLink() {
        val link = "vless://id@127.0.0.1:443?type=tcp#Сервер"
        val bitmap = QRCodeEncoder.toBitmap(link)!!
        // getPixels fills the array row by row with ARGB ints. The stride equals the width, so the
        // array has exactly width × height entries for RGBLuminanceSource.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(link, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }
}
