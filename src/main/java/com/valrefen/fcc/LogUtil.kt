/*
 * Writes, reads and zips the app's log files, which live in a logs folder inside a given files
 * directory. Each log line holds a millisecond timestamp, the level name and the message. Each
 * file name is a fixed prefix, a yyyy-MM-dd date and the .log extension, so a file's date can be
 * parsed back from its name. Appending and reading all logs share one lock, so the two never run
 * at once. Zipping lists the same folder and writes the archive into the cache directory,
 * replacing any earlier archive.
 */
package com.valrefen.fcc

import android.content.Context
import com.valrefen.logger.LogLevel
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

const val LOG_EXTENSION = ".log"
const val FILE_PREFIX = "AFCC-LOG-"
const val DEFAULT_DAYS_TO_KEEP_LOGS = 5
const val DEFAULT_LOGS_FOLDER_NAME = "logs"
const val ZIP_FILE = "/logs.zip"

class LogUtil {
    companion object {
        /**
         * Held by appendLog and getAllLogs, so a full read and an append from different threads
         * never overlap.
         */
        private val lock = Any()

        private val logTimestampFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        private val logFileNameFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        /**
         * Gives "<timestamp> <LEVEL>: message"; for example, a level named INFO and the text
         * "started" give "<timestamp> INFO: started".
         */
        @JvmStatic
        fun getMessage(timeStamp: Date, level: LogLevel, message: String): String =
            "${logTimestampFormatter.format(timeStamp)} ${level.name}: $message"

        @JvmStatic
        internal fun appendLog(
            directoryString: String,
            fileString: String,
            text: String) {
            // Setting up the directory and file and appending the text all happen under the lock,
            // so two appends to one file cannot interleave.
            synchronized(lock) {
                val file = File(directoryString).mkdirIfNotExists()
                val newFile = File(file, fileString).createNewFileIfNotExists()
                newFile.appendToFile(text)
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun getAllLogs(filesDir: String): String {
            synchronized(lock) {
                val finalText = StringBuilder()
                // Each file adds a line with its name, then its contents and a newline. A missing
                // logs folder adds nothing and yields an empty string.
                getLogFiles(filesDir)?.forEach {
                    finalText.append("${it.name}\n")
                    finalText.append("${it.readContents()}\n")
                }
                return finalText.toString()
            }
        }

        @JvmStatic
        fun getLogFiles(
            filesDir: String,
            logsDirName: String = DEFAULT_LOGS_FOLDER_NAME
        ): Array<File>? {
            // Returns null when this folder is missing. listFiles can also return null, for
            // example when the path is not a directory.
            val filesTile = "$filesDir/$logsDirName/"
            val logDir = File(filesTile)
            if(logDir.exists()) {
                val files = logDir.listFiles()
                return files
            }
            return null
        }

        @JvmStatic
        @Throws(IOException::class)
        fun zipLogFiles(
            context: Context
        ): File? {
            val files = getLogFiles(context.filesDir.path)?.toList()
            // A missing folder and an empty folder both give null, so no empty archive is made.
            if(files.isNullOrEmpty()) {
                return null
            }
            return zipFiles(
                files,
                File(context.cacheDir, ZIP_FILE)
            )
        }

        @Throws(IOException::class)
        private fun zipFiles(inputs: List<File>, output: File): File {
            // Any archive left by an earlier call is removed before writing.
            if(output.exists()) {
                output.delete()
            }
            output.createNewFile()
            ZipOutputStream(BufferedOutputStream(FileOutputStream(output))).use { out ->
                for(input in inputs){
                    // files with at most one byte are left out of the archive
                    if(input.length() > 1) {
                        FileInputStream(input).use { fi ->
                            BufferedInputStream(fi).use { bi ->
                                val entry = ZipEntry(input.name)
                                out.putNextEntry(entry)
                                // Copies in 1024-byte chunks into the current entry; the next
                                // putNextEntry call or closing the stream ends it.
                                bi.copyTo(out, 1024)
                            }
                        }
                    }
                }
            }
            return output
        }

        /**
         * getDateFromLogFileName reverses this format.
         */
        @JvmStatic
        fun generateLogFileName(date: Date): String =
            "${FILE_PREFIX}${logFileNameFormatter.format(date)}$LOG_EXTENSION"

        /**
         * Removes the prefix and extension and parses what is left as yyyy-MM-dd. Text that does
         * not begin with such a date throws ParseException.
         */
        @JvmStatic
        @Throws(ParseException::class)
        fun getDateFromLogFileName(fileString: String): Date =
            logFileNameFormatter.parse(fileString.replace(FILE_PREFIX, "").replace(LOG_EXTENSION, ""))
    }
}
