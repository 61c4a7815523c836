package com.valrefen.fcc

import android.content.Context
import com.valrefen.logger.Logger
import com.valrefen.network.ama.models.CommandExecutionData
import com.valrefen.network.ama.models.CommandTerminalStatus
import com.valrefen.network.ama.models.MiddlewareLogFlags
import com.valrefen.network.ama.models.MiddlewareLogFlags.*
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class AmaUtil {
    companion object {

        private val POSSIBLE_CONFIGS = listOf(
            "Receipt.config",
            "FccGeneral.config",
            "PalHistory.config",
            "Freeway.config",
            "Offline.config",
            "FccCustom.config",
            "BinMap.txt",
            "DccBinRange.txt"
        )

        const val MIDDLEWARE_FILES = "/middleware.zip"

        /**
         * Returns a list of all installed pal packages or null if the pal directory doesn't exist
         */
        @JvmStatic
        fun getPalPackages(filesDir: String): Array<out File>? {
            val dir = "$filesDir/ama-pal/"
            val file = File(dir)
            // Null here means the directory is missing; listFiles itself can also return null on
            // an I/O error.
            return if (file.exists()) {
                file.listFiles()
            } else {
                null
            }
        }

        private fun serializePossibleConfigs(context: Context, files: MutableList<File>) {
            searchForFiles(context.filesDir, files)
        }

        /**
         * Walks the tree depth first, collecting files whose exact name is in POSSIBLE_CONFIGS, at
         * any depth. A null listFiles result, as for an unreadable directory, is skipped.
         */
        private fun searchForFiles(file: File, files: MutableList<File>) {
            if (file.exists() && file.isDirectory) {
                file.listFiles()?.forEach {
                    if (it.isFile) {
                        if (POSSIBLE_CONFIGS.contains(it.name)) {
                            files.add(it)
                        }
                    } else if (it.isDirectory) {
                        searchForFiles(it, files)
                    }
                }
            }
        }

        private fun writeToFile(context: Context, fileContents: String, name: String, files: MutableList<File>) {
            val file = File(context.cacheDir, name)
            FileOutputStream(file).use { fos ->
                fos.write(fileContents.toByteArray())
            }
            files.add(file)
        }

        /**
         * Zips each file of this list into one archive in the cache directory. A file that fails
         * to open or copy is logged and left out, so the zip may hold fewer entries than the list.
         */
        fun List<File>.zipMiddlewareFiles(context: Context, logger: Logger): File {
            val f = File(context.cacheDir, MIDDLEWARE_FILES)
            // A stale archive from an earlier call is removed so no old entries carry over.
            if (f.exists()) { f.delete() }

            ZipOutputStream(BufferedOutputStream(FileOutputStream(f))).use { output ->
                this.forEach {
                    try {
                        BufferedInputStream(FileInputStream(it)).use { origin ->
                            val entry = ZipEntry(it.name)
                            output.putNextEntry(entry)
                            origin.copyTo(output, 1024)
                            output.closeEntry()
                        }
                    } catch (ex: Exception) { logger.e("Error adding file to $MIDDLEWARE_FILES: ${it.name}", ex) }
                }
            }

            return f
        }

        /**
         * Can return an exception on the CommandExecutionData object if a failure occurred
         */
        @JvmStatic
        fun handleMiddlewareLogFlags(context: Context, fccKernel: FccKernel, logFlags: Set<MiddlewareLogFlags>?, logger: Logger): CommandExecutionData {
            val logFiles = mutableListOf<File>()

            // A null or empty flag set adds nothing, so the result is the FAILURE branch.
            logFlags?.forEach { logFlag ->
                when (logFlag) {
                    APPLICATION_LOGS -> {
                        val zippedLogFiles = LogUtil.zipLogFiles(context)
                        if (zippedLogFiles != null) {
                            logFiles.add(zippedLogFiles)
                        }
                    }
                    APPLICATION_CONFIG_FILES -> serializePossibleConfigs(context, logFiles)
                    // The history contents are written to the cache directory first, because the
                    // zip step reads files, not strings.
                    PAL_DATABASE -> writeToFile(context, fccKernel.palHistory.fileContents(), "PalHistory.config", logFiles)
                    PAL_CONFIG_INFO, SYSTEM_EVENT_LOGS, ALL_LOG_FILES -> logger.i("$logFlag not applicable")
                    DEFAULT -> logger.i("Default behavior")
                }
            }

            // SUCCESS is returned when at least one file was gathered, even if every file later
            // fails to be added to the zip.
            return if (logFiles.isNotEmpty()) {
                CommandExecutionData(CommandTerminalStatus.SUCCESS, logFiles.zipMiddlewareFiles(context, logger))
            } else {
                logger.i("No logs available!")
                CommandExecutionData(CommandTerminalStatus.FAILURE, exception = FileNotFoundException("No logs available!"))
            }
        }
    }
}
