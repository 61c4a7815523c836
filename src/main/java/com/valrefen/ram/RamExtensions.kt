/*
 * Byte-level helpers for building and parsing device messages. Unsigned integers are written at a
 * chosen width, big-endian unless little-endian is requested, and are parsed back as big-endian
 * unsigned values. Values too large for the width are not truncated but replaced by all-0xFF
 * output, and negative values throw IllegalArgumentException. Chip data is written tag by tag as
 * the id, one length byte and the value.
 */
package com.valrefen.ram

import com.valrefen.poilib.util.ByteBuilder
import com.valrefen.poilib.util.ImmutableByteBuffer
import java.util.zip.CRC32
import kotlin.math.pow

/**
 * Minimal byte count of a non-negative Int. For example, 255 has 24 leading zeros, giving 4 - 3 =
 * 1, and 256 has 23, giving 4 - 2 = 2; zero still takes one byte.
 */
fun byteSize(i: Int): Int {
    if (i < 0) {
        throw IllegalArgumentException("Can't convert negative Int to ByteArray")
    } else if (i == 0) {
        return 1
    } else {
        return 4 - Integer.numberOfLeadingZeros(i) / 8
    }
}

fun Int.Companion.parseFromBytes(byteArray: ByteArray): Int? {
    val buffer = ImmutableByteBuffer.create(byteArray)
    return parseFromBytes(buffer, 0, buffer.size())
}


fun Int.Companion.parseFromBytes(byteArray: ImmutableByteBuffer, offset: Int, length: Int): Int? {
    // Returns null when length is below 1 or the range runs past the end of the buffer.
    if (length >= 1 && offset + length <= byteArray.size()) {
        var retval = 0

        for(i in 0 until length) {
            val byteVal: Int = byteArray.get(offset + i).toInt()
            retval = retval shl 8
            // Adding 256 reads each byte as unsigned, so bytes 0x01 0xFF give 1 * 256 + 255 = 511.
            // With more than four bytes, only the last four survive the shifts.
            if (byteVal < 0) {
                retval += byteVal + 256
            } else {
                retval += byteVal
            }
        }

        return retval
    } else {
        return null
    }
}

fun Long.Companion.parseFromBytes(byteArray: ImmutableByteBuffer, offset: Int, length: Int): Long? {
    if (length >= 1 && offset + length <= byteArray.size()) {
        var retval = 0L

        for(i in 0 until length) {
            val byteVal: Int = byteArray.get(offset + i).toInt()
            retval = retval shl 8
            if (byteVal < 0) {
                retval += byteVal + 256
            } else {
                retval += byteVal
            }
        }

        return retval
    } else {
        return null
    }
}

fun ByteBuilder.add(vararg bytes: Byte) {
    bytes.forEach { add(it) }
}

/**
 * Appends a long in a number of bytes displayed in network byte order to the ByteBuilder, or in a
 * number of bytes displayed in little-endian order
 */
fun ByteBuilder.add(
    l: Long,
    bytes: Int,
    isLittleEndian: Boolean = false
) {
    if (l < 0) {
        throw IllegalArgumentException("Can't convert negative Long to ByteArray")
    } else if (l >= 2.0.pow(8.0 * bytes)) {
        for (x in 0 until bytes) {
            this.add(255)
        }
    } else {
        if (isLittleEndian) {
            for (x in 0 until bytes) {
                // toByte keeps the low 8 bits, so 0x1234 in two bytes goes out as 0x34 0x12 here
                // and as 0x12 0x34 in the big-endian branch.
                this.add((l shr x * 8).toByte())
            }
        } else {
            for (x in bytes - 1 downTo 0) {
                this.add((l shr x * 8).toByte())
            }
        }
    }
}

fun ByteBuilder.add(i: Int, isLittleEndian: Boolean = false) {
    // Uses the minimal width, so 0 writes one zero byte and 256 writes 0x01 0x00.
    add(i, byteSize(i), isLittleEndian)
}

fun ByteBuilder.add(i: Int, bytes: Int, isLittleEndian: Boolean = false) {
    if (i < 0) {
        throw IllegalArgumentException("Can't convert negative Int to ByteArray")
    } else if (i >= 2.0.pow(8.0 * bytes)) {
        for (x in 0 until bytes) {
            this.add((-1).toByte())
        }
    } else {
        if (isLittleEndian) {
            for (x in 0 until bytes) {
                this.add((i shr x * 8).toByte())
            }
        } else {
            for (x in bytes - 1 downTo 0) {
                this.add((i shr x * 8).toByte())
            }
        }
    }
}

fun ByteBuilder.add(chipData: RamMessage.ChipData) {
    chipData.forEach { chipTag ->
        if (chipTag != null) {
            add(chipTag.id)
            // A value of 256 bytes or more cannot fit in one length byte and is written as 0xFF.
            add(chipTag.value.size, 1)
            add(chipTag.value)
        }
    }
}

fun Int.toByteArray(isLittleEndian: Boolean = false): ByteArray? {
    return this.toByteArray(byteSize(this), isLittleEndian)
}

fun Int.toByteArray(bytes: Int, isLittleEndian: Boolean = false): ByteArray {
    if (this < 0) {
        throw IllegalArgumentException("Can't convert negative Int to ByteArray")
    } else if (this >= 2.0.pow(8.0 * bytes)) {
        var retArray = ByteArray(bytes)
        for (i in 0 until bytes) {
            retArray[i] = (-1).toByte()
        }
        return retArray
    } else {
        var position: Int
        var retArray = ByteArray(bytes)

        for (i in 0 until bytes) {
            retArray[i] = 0
        }

        // Filling starts at the low-order end: index 0 for little-endian, the last index
        // otherwise.
        position = if (isLittleEndian) {
            0
        } else {
            bytes - 1
        }

        var valueState = this
        // The loop stops once the remaining value is zero, so unused leading positions stay 0; for
        // example, 0x0102 in three bytes big-endian gives 00 01 02.
        while (valueState != 0) {
            retArray[position] = valueState.toByte()
            if (isLittleEndian) {
                position++
            } else {
                position--
            }
            valueState = valueState shr 8
        }

        return retArray
    }
}

fun MutableList<Byte>.addAll(array: ByteArray) {
    array.forEach { add(it) }
}

fun String.getCrcHash(): String {
    val crcInstance = CRC32()
    crcInstance.update(this.toByteArray())
    // The hex is not zero-padded, so results can be shorter than eight characters.
    val crcHexString = crcInstance.value.toString(16).uppercase()
    return crcHexString
}

fun Boolean.Companion.fromByte(byte: Byte): Boolean {
    // Only exactly 1 maps to true; any other byte, including 2, is false.
    return byte == 1.toByte()
}

fun Boolean.toByte(): Byte {
    return if (this) 1 else 0
}
