package com.valrefen.fcc

import com.valrefen.logger.LogLevel
import com.valrefen.logger.Logger
import java.io.File
import java.util.Date
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The kernel's logger: every line goes to the given logger and, on the executor, to a daily file
 * "<filesDir>/<logsDirName>/AFCC-LOG-<date>.log" (see [LogUtil]). Files older than
 * [daysToKeepLogs] days are deleted at start and once a day.
 */
class RollingLog(
    private val executor: ScheduledExecutorService,
    private val filesDir: String,
    private val logger: Logger,
    private val logsDirName: String = DEFAULT_LOGS_FOLDER_NAME,
    private val daysToKeepLogs: Int = DEFAULT_DAYS_TO_KEEP_LOGS
) : Logger(LogLevel.VERBOSE) {

    /**
     * False while the base constructor runs (it may already log), when the fields are not set yet.
     */
    @Volatile
    private var ready = false

    init {
        ready = true
        executor.scheduleWithFixedDelay({ deleteOldLogs() }, 0, 1, TimeUnit.DAYS)
    }

    override fun printLog(logLevel: LogLevel, message: String) {
        if (!ready) return
        logger.log(logLevel, message)
        val now = Date()
        try {
            executor.execute {
                LogUtil.appendLog(
                    "$filesDir/$logsDirName",
                    LogUtil.generateLogFileName(now),
                    LogUtil.getMessage(now, logLevel, message) + "\n"
                )
            }
        } catch (_: Exception) {
            // executor shut down: the line still went to the logger
        }
    }

    private fun deleteOldLogs() {
        val oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysToKeepLogs.toLong())
        LogUtil.getLogFiles(filesDir, logsDirName)?.forEach { file: File ->
            try {
                if (LogUtil.getDateFromLogFileName(file.name).time < oldest) file.delete()
            } catch (_: Exception) {
                // not one of our log files
            }
        }
    }
}
