/*
 * Shared base for file-backed configs. Existence checks go to the atomic file manager and the
 * parsed value is cached in value. save is refused, so changes arrive only through updateFromFile.
 */
package com.valrefen.fcc.config

import com.valrefen.logger.Logger
import java.io.File

abstract class AbstractFileBasedFccConfigImpl<T: Any>(
        private val atomicFileManager: AtomicConfigFileManager,
        protected val configType: FccConfigType,
        private val configName: String,
        private val logger: Logger
    ) : FileBasedFccConfig<T> {

    override fun exists(): Boolean {
        return atomicFileManager.exists(configType)
    }

    /**
     * Clears any cached values, does NOT clear from disk
     */
    override fun clearCachedValues() {
        value = null
    }

    protected var value: T? = null

    override fun save(value: T) {
        throw UnsupportedOperationException("Must use getSaveFile and updateAfterSave methods!")
    }

    override fun updateFromFile(file: File): T? {
        // Locks on the same config type object the file manager synchronizes on, so reads and
        // swaps cannot interleave with this update.
        synchronized(configType) {
            val updateFile = atomicFileManager.getTempWriteFile(configType)
            val updatedValue = convert(file) ?: return null

            // The parsed file is moved to the temp path, which swapConfig requires. If the rename
            // fails, the cache stays unchanged and null is returned.
            val success = file.renameTo(updateFile)
            if (success) {
                atomicFileManager.swapConfig(configType, updateFile)
                clearCachedValues()
                value = updatedValue
                logger.d("$configName has been updated in FccConfigManager")
                return value
            }
        }
        return null
    }
}
