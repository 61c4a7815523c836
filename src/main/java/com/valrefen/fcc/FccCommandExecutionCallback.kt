/*
 * Handles remote management commands for the FCC layer. Log collection goes to AmaUtil. The PAL
 * download command only returns a directory path under the app files folder. Device config
 * requests turn the kernel's asynchronous callback into a synchronous result by waiting on a
 * one-slot blocking queue. The init block calls mkdirIfNotExists on that PAL directory at
 * construction, before any command can return its path, and any other command reports UNSUPPORTED.
 */
package com.valrefen.fcc

import android.content.Context
import com.valrefen.logger.Logger
import com.valrefen.network.ama.interfaces.CommandExecutionCallback
import com.valrefen.network.ama.models.CommandExecutionData
import com.valrefen.network.ama.models.CommandParameters
import com.valrefen.network.ama.models.CommandTerminalStatus
import com.valrefen.network.ama.models.CommandType
import com.valrefen.poilib.file.PoiDeviceFilesData
import java.io.File
import java.util.concurrent.ArrayBlockingQueue

class FccCommandExecutionCallback(
    private val context: Context,
    private val fccKernel: FccKernel,
    private val logger: Logger,
) : CommandExecutionCallback {
    /**
     * The path ends with a slash, so callers get a directory path such as filesDir plus
     * "/ama-pal/".
     */
    private val PAL_DOWNLOAD_LOCATION: String = context.filesDir.path + "/ama-pal/"

    init {
        val palFile = File(PAL_DOWNLOAD_LOCATION)

        palFile.mkdirIfNotExists()
    }

    override fun executeCommand(command: CommandType, parameters: CommandParameters?): CommandExecutionData {
        return when (command) {
            CommandType.GetMiddlewareLogFiles -> {
                AmaUtil.handleMiddlewareLogFlags(context, fccKernel, parameters?.getMiddlewareLogFlags(), logger)
            }

            CommandType.DownloadPalPackage -> {
                CommandExecutionData(CommandTerminalStatus.SUCCESS, null, PAL_DOWNLOAD_LOCATION)
            }

            CommandType.GetDeviceConfigs -> {
                val bq = ArrayBlockingQueue<PoiDeviceFilesData>(1)

                getDeviceFiles(parameters, bq)

                // take blocks until either callback branch offers a value, and a failure arrives
                // as an empty file list, so both outcomes reach the check below.
                val data = bq.take()

                // An empty list covers both a kernel failure and a success that found no files,
                // and both report FAILURE without zipping.
                if (data == null || data.files.isEmpty())
                    CommandExecutionData(CommandTerminalStatus.FAILURE)
                else {
                    val file = data.zipDeviceFiles(context, logger)
                    CommandExecutionData(CommandTerminalStatus.SUCCESS, file)
                }
            }

            else -> {
                CommandExecutionData(CommandTerminalStatus.UNSUPPORTED)
            }
        }
    }

    private fun getDeviceFiles(
        parameters: CommandParameters?,
        blockingQueue: ArrayBlockingQueue<PoiDeviceFilesData>,
    ) {
        // The queue holds one item and offer does not block, so if a second value is offered it is
        // dropped and the first result wins.
        fccKernel.getAmaDeviceInfo(parameters, object : AmaLockCallback<PoiDeviceFilesData> {
            override fun onSuccess(success: PoiDeviceFilesData) {
                blockingQueue.offer(success)
            }

            override fun onFailure(message: String, e: Exception?) {
                logger.e("Error getting AMA device configs: $message", e)

                // Failure is turned into an empty list instead of offering nothing, so the waiting
                // take returns and the caller reports FAILURE.
                blockingQueue.offer(PoiDeviceFilesData(emptyList()))
            }
        })
    }
}
