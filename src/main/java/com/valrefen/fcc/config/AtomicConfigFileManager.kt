package com.valrefen.fcc.config

import android.content.Context
import java.io.File

class AtomicConfigFileManager(internal val context: Context, localPath: String = "") {

    private var localPath: String = localPath

    /**
     * A non-blank path gets a trailing separator and its directory is created; a path already
     * ending in the separator skips mkdirs.
     */
    init {
        localPath.apply {
            if (isNotBlank()) {
                val sep = File.separator
                if (endsWith(sep).not()) {
                    this@AtomicConfigFileManager.localPath = "$this$sep"
                    File(context.filesDir, this@AtomicConfigFileManager.localPath).let {
                        if (it.exists().not()) it.mkdirs()
                    }
                }
            } else {
                this@AtomicConfigFileManager.localPath = ""
            }
        }
    }

    /**
     * The temp path is relative to filesDir; matchesTempFilePath compares by suffix against this
     * same string.
     */
    private fun getTempFilePath(type: FccConfigType) = File("$localPath${type.path}.bak").path

    internal fun getTempFile(type: FccConfigType) = File(context.filesDir, getTempFilePath(type))

    internal fun getMarkerFile(type: FccConfigType) = File(context.filesDir, "$localPath${type.path}.marker")

    internal fun getFile(type: FccConfigType) = File(context.filesDir, "$localPath${type.path}")

    internal fun matchesTempFilePath(file: File, type: FccConfigType) = file.path.endsWith(getTempFilePath(type))

    /**
     *
     * Returns temporary file used for writing and immediately "locks" the configuration so it cannot be swapped until
     * the temporary file is properly written and then swapped in with
     * @see swapConfig
     *
     */
    fun getTempWriteFile(type: FccConfigType): File {
        // The marker is written only when no active file exists, flagging a temp file that is not
        // yet complete.
        synchronized(type) {
            if (getFile(type).exists().not()) {
                getMarkerFile(type).writeBytes(dummyBytes)
            }
            return getTempFile(type)
        }
    }

    /**
     * Swaps old file with [newFile] after performing internal invariant checks and removing locks on configuration file
     */
    fun swapConfig(type: FccConfigType, newFile: File) {
        synchronized(type) {
            // Only the file from getTempWriteFile may be swapped in; anything else throws before
            // the active file is deleted.
            if (matchesTempFilePath(newFile, type).not()) {
                throw IllegalArgumentException("File path does not match backupFilepath!")
            }

            // Delete then rename is not one atomic step; a crash in between leaves only the temp
            // file, which getBytes recovers.
            getFile(type).apply {
                if (exists()) delete()
            }.let {  //when deleted or absent, old file should now be replaced with new file
                newFile.renameTo(it)
            }

            // Removing the marker last flags the temp file as complete.
            deleteMarkerFileIfExists(type)
        }
    }

    /**
     * Retrieve bytes in the active file.
     * If active file does not exist, attempts to use temp file.
     * If temp file does not exist, or already marked for deletion, return null
     * Note: this method must be thread safe!
     */
    fun getBytes(type: FccConfigType): ByteArray? {
        synchronized(type) {
            val config = getFile(type)
            val backup = getTempFile(type)
            // The marker is removed on every read; if it was present, a lone temp file is treated
            // as a half-written copy.
            val markerDeleted = deleteMarkerFileIfExists(type)

            if (config.exists().not()) {
                return if (backup.exists()) {
                    // With no marker, the temp file is a completed write whose rename was
                    // interrupted, so it becomes the active file.
                    if (markerDeleted.not()) {
                        backup.readBytes().also {
                            //when recovering the backup, make sure to rename it to the config
                            backup.renameTo(config)
                        }
                    } else {
                        backup.delete()
                        null
                    }
                } else {
                    null
                }
            } else {
                // When the active file exists, any leftover temp file is stale and is dropped.
                if (backup.exists()) {
                    backup.delete()
                }
                return config.readBytes()
            }
        }
    }

    /**
     * Execute op directly on active file, if temp file exists, perform internal invariant checks and clear locks, activating
     * backup if active file is absent. If neither file can be used, returns false.
     * Note: this method must be thread safe!
     */
    fun operateOnFile(type: FccConfigType, op: FileOp): Boolean {
        // The file is read-only while op runs and writable again afterward; any exception from op
        // gives false.
        val operation = { file: File ->
            try {
                file.setReadOnly()
                op.execute(file)
                true
            } catch (e: Exception) {
                false
            } finally {
                file.setWritable(true)
            }
        }

        synchronized(type) {
            val config = getFile(type)
            val backup = getTempFile(type)
            val markerDeleted = deleteMarkerFileIfExists(type)

            if (config.exists().not()) {
                return if (backup.exists()) {
                    if (markerDeleted.not()) {
                        backup.renameTo(config)
                        operation(getFile(type))
                    } else {
                        backup.delete()
                        false
                    }
                } else {
                    false
                }
            } else {
                if (backup.exists()) {
                    backup.delete()
                }
                return operation(config)
            }
        }
    }


    fun exists(type: FccConfigType): Boolean {
        synchronized(type) {
            if (getFile(type).exists().not()) {
                val backup = getTempFile(type)
                // Unlike getBytes, this check leaves the marker in place.
                val markerDeleted = getMarkerFile(type).exists().not()

                return backup.exists() && markerDeleted
            }
            return true
        }
    }

    private fun deleteMarkerFileIfExists(type: FccConfigType) = getMarkerFile(type).let {
        if (it.exists()) {
            it.delete()
            true
        } else {
            false
        }
    }

    companion object {
        /**
         * Only the marker's presence matters; its content is never read.
         */
        private val dummyBytes = byteArrayOf(1)
    }
}
