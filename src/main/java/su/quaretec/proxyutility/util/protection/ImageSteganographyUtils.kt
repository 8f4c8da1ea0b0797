/*
 * Reads text hidden in the lowest two bits of each pixel's colour int, which are the blue
 * channel's low bits. It walks the pixels column by column and uses four pixels per character.
 * Three passes over the same pixels run in order: check the marker, read a decimal length ending
 * in '!', then read that many characters after the header. If the marker does not match, the
 * result is null.
 */
package su.quaretec.proxyutility.util.protection

import android.graphics.Bitmap

import kotlin.collections.ArrayDeque

/**
 * LSB utils
 */
object ImageSteganographyUtils {
    /**
     * Compared as a whole string against the first nine decoded characters.
     */
    private const val ENCODE_START = "!encoded!"

    @JvmStatic
    fun extractHiddenText(
        bmp: Bitmap,
        width: Int,
        height: Int,
    ): String? {
        var curWord = ArrayDeque<Int>()
        var curStr = StringBuffer()
        var _byte = 0

        // The marker takes 36 pixels; the counter also advances once per decoded character
        run {
            for (x in 0 until width) {
                for (y in 0 until height) {
                    // After 36 pixels the counter has gained 36, plus 9 for the decoded
                    // characters, so 45 means exactly the marker has been read.
                    if (_byte == 45) {
                        return@run
                    }

                    val pixel: Int = bmp.getPixel(x, y)

                    curWord.addLast(pixel and 3)

                    // decodeChar removes all four entries, so the deque empties and a character
                    // comes out on every fourth pixel.
                    if (curWord.size >= 4) {
                        curStr.append(decodeChar(curWord))
                        _byte++
                    }

                    _byte += 1
                }
            }
        }

        if (curStr.toString() != ENCODE_START) return null

        curWord = ArrayDeque()
        curStr = StringBuffer()
        var skipped = 0

        // Payload length in decimal digits, terminated by '!'
        run {
            for (x in 0 until width) {
                for (y in 0 until height) {
                    if (skipped < 36) {
                        skipped += 1
                        continue
                    }

                    val pixel: Int = bmp.getPixel(x, y)

                    curWord.addLast(pixel and 3)

                    if (curWord.size >= 4) {
                        val curEl = decodeChar(curWord)

                        if (curEl == '!') {
                            return@run
                        }

                        curStr.append(curEl)
                    }
                }
            }
        }

        // toInt throws NumberFormatException when the digits are empty or not a number, and that
        // exception leaves this method.
        val baseLength = curStr.toString().toInt()

        curWord = ArrayDeque()
        curStr = StringBuffer()

        skipped = 0
        _byte = 0
        // The marker comes first, then the digits and '!' at four pixels each. For a length of 120
        // that is (3 + 1) × 4 + 36 = 52 pixels.
        val headerPixels = (baseLength.toString().length + 1) * 4 + 36

        run {
            for (x in 0 until width) {
                for (y in 0 until height) {
                    if (skipped < headerPixels) {
                        skipped += 1
                        continue
                    }

                    // Stops after baseLength × 4 payload pixels. If the image ends first, the
                    // loops finish and fewer characters are returned.
                    if (baseLength * 4 == _byte) {
                        return@run
                    }
                    _byte += 1

                    val pixel: Int = bmp.getPixel(x, y)

                    curWord.addLast(pixel and 3)

                    if (curWord.size >= 4) {
                        curStr.append(decodeChar(curWord))
                    }
                }
            }
        }

        return curStr.toString()
    }

    // Builds one character from four 2-bit values, most significant pair first
    private fun decodeChar(word: ArrayDeque<Int>): Char {
        return ((word.removeFirst() shl 6)
                or (word.removeFirst() shl 4)
                or (word.removeFirst() shl 2)
                or word.removeFirst()).toChar()
    }

}
