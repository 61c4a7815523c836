package com.valrefen.poilib.util

import java.io.IOException
import java.io.InputStream

/**
 * Cuts a stream into chunks of at most maxBlockSize bytes.
 */
class ByteChunker(private val maxBlockSize: Int, private val inputStream: InputStream) {

    /** Bytes taken from the stream so far (the ram file write reads its progress from it). */
    var bytesRead: Long = 0
        private set

    init {
        require(maxBlockSize > 0) { "Chunk size must be positive!" }
    }

    /**
     * The next chunk: maxBlockSize bytes, fewer at the end of the stream, empty when it is done.
     */
    val nextChunk: ImmutableByteBuffer
        @Throws(IOException::class)
        get() {
            val builder = ByteBuilder(maxBlockSize)
            // Reads byte by byte, so a short read from the stream never ends a chunk early; only
            // end of stream does.
            while (builder.size() < maxBlockSize) {
                val b = inputStream.read()
                if (b < 0) {
                    break
                }
                builder.add(b.toByte())
            }
            // An empty final chunk adds zero, so bytesRead ends at the stream length.
            bytesRead += builder.size()
            return ImmutableByteBuffer.create(builder.toArray())
        }
}
