/*
 * Builds an echo packet of 8 header bytes plus the payload and fills in a ones' complement
 * checksum. Byte 0 is the type and byte 1 is zero, with bytes 2-3 holding the checksum. Bytes 4-5
 * hold the sequence and bytes 6-7 are zero. Each build takes the next value of a counter shared by
 * all instances and returns a flipped buffer ready to read.
 */
package su.quaretec.proxyutility.util.pingIcmp

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

class EchoPacketBuilder(
    val type: Byte,
    val payload: ByteArray
) {
    /**
     * Each build call overwrites this, so it holds the sequence of the latest packet.
     */
    var sequence: Short = 0x0DBB

    init {
        require(payload.size <= 65507) { "Payload limited to 65507" }
    }

    fun build(): ByteBuffer {
        // toShort keeps only the low 16 bits, so a counter value of 65536 gives sequence 0 again.
        sequence = sequenceCounter.getAndIncrement().toShort()

        val buffer = ByteBuffer.allocate((payload.size + HEADER_SIZE))
        buffer.put(type)
        buffer.put(0x00)

        // The two checksum bytes at offset 2 stay zero from allocation, so they add nothing to the
        // sum.
        val checksumBufferPos = buffer.position()
        buffer.position(checksumBufferPos + 2)
        buffer.putShort(sequence)

        buffer.putShort(0x00)
        buffer.put(payload)
        val bytes = buffer.array()

        // ones' complement sum of 16-bit words: high bytes first, then low bytes
        var checksum = 0
        // For an odd total length, the last byte counts as a high byte, as if padded with a zero.
        for (i in 0 until bytes.size step 2) {
            checksum += (bytes[i].toInt() and 0xFF) shl 8
            checksum = (checksum shr 16) + (checksum and 0xFFFF)
        }
        for (i in 1 until bytes.size step 2) {
            checksum += bytes[i].toInt() and 0xFF
            checksum = (checksum shr 16) + (checksum and 0xFFFF)
        }
        // Folds in any carry and inverts the result; for example, a sum of 0x12345 gives 0x2346
        // and then 0xDCB9.
        checksum = ((checksum and 0xFFFF) + (checksum shr 16)) xor 0xFFFF

        // The absolute put leaves the position at the end of the payload for the flip.
        buffer.putShort(checksumBufferPos, checksum.toShort())
        buffer.flip()
        return buffer
    }

    companion object {
        const val HEADER_SIZE = 8
        /**
         * Shared by all instances; AtomicInteger gives concurrent builds distinct values.
         */
        val sequenceCounter = AtomicInteger(0)
    }
}
