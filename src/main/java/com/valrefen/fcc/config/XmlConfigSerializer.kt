/*
 * Converts config objects to and from XML text with a ScrubbingSerializer. It reads bytes from the
 * file manager, and it writes to a temp file that is then swapped in as the live config. Read
 * failures return null, and write failures are logged instead of thrown.
 */
package com.valrefen.fcc.config

import com.valrefen.logger.Logger
import com.valrefen.network.freeway.ScrubbingSerializer
import java.io.ByteArrayInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader

class XmlConfigSerializer(
    private val fileManager: AtomicConfigFileManager,
    private val log: Logger
) {
    private val serializer = ScrubbingSerializer.getInstance()

    fun <T: Any> get(configType: FccConfigType, clazz: Class<T>): T? {
        // Returns null before any parsing when the file manager has no bytes for this type.
        val bytes = fileManager.getBytes(configType) ?: return null

        try {
            ByteArrayInputStream(bytes).use { byteArrayInputStream ->
                InputStreamReader(byteArrayInputStream).use { inputStreamReader ->
                    return serializer.deserialize(clazz, inputStreamReader)
                }
            }
        } catch (e: Exception) {
            log.e("Failed to deserialize config!", e)
        }

        return null
    }

    @Throws(Exception::class)
    fun <T: Any> save(value: T, configType: FccConfigType) {
        // Serialization runs outside the try, so its exceptions reach the caller, while errors
        // from writing or swapping the file are only logged.
        val configValue = serializer.serialize(value)

        try {
            val tempWriteFile = fileManager.getTempWriteFile(configType)
            FileOutputStream(tempWriteFile).use { fileOutputStream ->
                fileOutputStream.write(configValue.toByteArray())
                fileOutputStream.flush()
                // Force the data to disk before the temp file replaces the live config
                fileOutputStream.fd.sync()
            }

            fileManager.swapConfig(configType, tempWriteFile)
        } catch (e: Exception) {
            log.e("Failed to save config!", e)
        }
    }
}
