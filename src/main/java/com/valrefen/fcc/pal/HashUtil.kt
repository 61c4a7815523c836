package com.valrefen.fcc.pal

import com.valrefen.poilib.util.Hex

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest

/** Calculate the SHA256 hash for a string. */
fun String.sha256(): String {
    // The bytes use the platform default charset, so the same text can hash differently where that
    // charset differs.
    val data = this.toByteArray()
    return data.sha256()
}

/** Calculate the SHA256 hash for the contents of an input stream. */
fun InputStream.sha256(): String {
    val data = this.readBytes()
    return data.sha256()
}

/** Calculate the SHA256 hash for the contents of a byte array. */
fun ByteArray.sha256(): String {
    // Any failure, such as a missing SHA-256 provider, yields an empty string instead of throwing.
    return try {
        val data = this
        val md = MessageDigest.getInstance("SHA-256")
        md.update(data)
        return md.toHex()
    } catch (e: Exception) {
        ""
    }
}

/** Calculate the SHA256 hash for the contents of a file. */
fun File.sha256(): String {
    return try {
        val buffer = ByteArray(8192)
        val md = MessageDigest.getInstance("SHA-256")
        val dis = BufferedInputStream(FileInputStream(this))
        var read = dis.read(buffer)
        // A read of 0 or -1 ends the loop; -1 marks end of file.
        while (read > 0) {
            md.update(buffer, 0, read)
            read = dis.read(buffer)
        }
        dis.close()
        return md.toHex()
    } catch (e: Exception) {
        ""
    }
}

/**
 * digest() also resets the digest, so each call covers only the data fed since the last one.
 */
private fun MessageDigest.toHex(): String {
    val temp = digest()
    return Hex.encode(temp)
}
