/*
 * Stores AMA commands in a local SQLite table, preparedCommands, and moves each one through
 * acknowledgement, execution, blob upload or download, and terminal status reporting. A sync
 * fetches commands from the server, drops stale foreground rows and inserts new ones. It then runs
 * background rows at once and hands foreground rows back so the caller can pass them to
 * executeCommand later. executeCommand holds a non-blocking lock and dispatches by command type to
 * a handler that asks commandExecCallback for data, transfers it through AzureApi and records the
 * terminal status. A row is deleted only after its terminal status is reported. Events that fail
 * to report stay in the row for performMaintenance to retry, and testingErrorStep lets a test
 * callback force failures at chosen steps.
 */
package com.valrefen.network.ama

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase

import com.valrefen.logger.Logger
import com.valrefen.network.ama.exceptions.AmaApiException
import com.valrefen.network.ama.exceptions.AmaManagerBusyException
import com.valrefen.network.ama.exceptions.CommandInterruptedException
import com.valrefen.network.ama.exceptions.CommandNotSupportedException
import com.valrefen.network.ama.interfaces.AmaApi
import com.valrefen.network.ama.interfaces.AmaManager
import com.valrefen.network.ama.interfaces.CommandExecutionCallback
import com.valrefen.network.ama.interfaces.SyncAmaCommandsCallback
import com.valrefen.network.ama.models.Command
import com.valrefen.network.ama.models.CommandEvent
import com.valrefen.network.ama.models.CommandEvent.Acknowledged
import com.valrefen.network.ama.models.CommandEvent.PayloadExecutionStarted
import com.valrefen.network.ama.models.CommandEventMessage
import com.valrefen.network.ama.models.CommandExecutionData
import com.valrefen.network.ama.models.CommandExecutionResult
import com.valrefen.network.ama.models.CommandExecutionType
import com.valrefen.network.ama.models.CommandExecutionType.BACKGROUND
import com.valrefen.network.ama.models.CommandExecutionType.FOREGROUND
import com.valrefen.network.ama.models.CommandStatus
import com.valrefen.network.ama.models.CommandStatus.PREPARED
import com.valrefen.network.ama.models.CommandTerminalStatus
import com.valrefen.network.ama.models.CommandTerminalStatus.FAILURE
import com.valrefen.network.ama.models.CommandTerminalStatus.NOT_DOWNLOADED
import com.valrefen.network.ama.models.CommandTerminalStatus.SUCCESS
import com.valrefen.network.ama.models.CommandTerminalStatus.UNSUPPORTED
import com.valrefen.network.ama.models.CommandType.Companion.getCommandType
import com.valrefen.network.ama.models.CommandType.DownloadPalPackage
import com.valrefen.network.ama.models.CommandType.GetDeviceConfigs
import com.valrefen.network.ama.models.CommandType.GetMiddlewareLogFiles
import com.valrefen.network.ama.models.CommandType.UpdateRus
import com.valrefen.network.ama.models.PreparedCommand
import com.valrefen.network.ama.models.SyncAmaCommandsResult
import com.valrefen.network.ama.testing.AmaTestingExecutionErrorStep
import com.valrefen.network.ama.testing.AmaTestingExecutionErrorStep.FAILED_ACK
import com.valrefen.network.ama.testing.AmaTestingExecutionErrorStep.FAILED_DOWNLOAD
import com.valrefen.network.ama.testing.AmaTestingExecutionErrorStep.FAILED_FINAL_COMMAND_REPORTING_EVENT
import com.valrefen.network.ama.testing.AmaTestingExecutionErrorStep.FAILED_REPORT_EXECUTION_START
import com.valrefen.network.ama.testing.AmaTestingExecutionErrorStep.FAILED_UPLOAD
import com.valrefen.network.ama.testing.AmaTestingFunction
import com.valrefen.network.ama.testing.AmaTestingManager
import com.valrefen.network.azure.exceptions.DownloadFailureException
import com.valrefen.network.azure.exceptions.UploadFailureException
import com.valrefen.network.azure.interfaces.AzureApi

import java.net.MalformedURLException
import java.net.URL
import java.util.HashSet
import java.util.concurrent.locks.ReentrantLock

/**
 * Implementation of [AmaManager].
 * [CommandExecutionCallback] is used by the AmaManagerImpl to communicate
 * with the client code as needed, e.g. to execute client-specific commands.
 */
@Suppress("TooManyFunctions", "LargeClass", "LongParameterList")
class AmaManagerImpl(
    context: Context,
    private val amaApi: AmaApi,
    private val azureApi: AzureApi,
    private val commandExecCallback: CommandExecutionCallback,
    private var logger: Logger
) : DatabaseHelper(context, "AMA_COMMANDS_DATABASE.db", 1), AmaManager, AmaTestingManager {

    /**
     * Mutex to ensure only one command is executed at a time.
     */
    private val commandExecLock = ReentrantLock()

    /**
     * When in test mode using [addTestingCommandExecutionCallback], this will be set
     * with the value produced by [amaTestingCommandExecutionCallback].
     * This value is used to throw an exception at various steps of the process of sending
     * command events when set.
     */
    private var testingErrorStep: AmaTestingExecutionErrorStep? = null

    /**
     * When testing errors (see [testingErrorStep]) this callback will be executed
     * as soon as the command is being executed. The step it returns is stored
     * in [testingErrorStep] for the duration of the execution.
     */
    private var amaTestingCommandExecutionCallback: ((String) -> AmaTestingExecutionErrorStep)? = null

    /**
     * Set of all callbacks - see [SyncAmaCommandsCallback].
     */
    private val callbacks = HashSet<SyncAmaCommandsCallback>()

    /**
     * Replaces the logger that every later call in this class writes to, including calls already
     * in progress once they reach their next log statement.
     */
    override fun setLogger(logger: Logger) {
        this@AmaManagerImpl.logger = logger
    }

    /**
     * Handles new commands which makes an AMA API call to retrieve commands from the MMS.
     *
     * @return a list of received foreground commands or commands that have been executed.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun fetchAndExecuteCommands(): SyncAmaCommandsResult {

        // Only the server fetch, the stale-row pruning and the inserts are guarded. When the
        // server call fails, the method still goes on to run whatever rows are already stored.
        try {
            logger.i("Retrieving new commands from server")
            val commands = amaApi.getCommands()

            // Collects the identifiers of the returned commands whose type runs in the foreground.
            // When the server returns no foreground commands at all, takeIf yields null and no
            // foreground rows are removed.
            commands.asSequence().filter { getCommandType(it.commandType).executionType == FOREGROUND }
                .map { it.commandIdentifier }
                .toList()
                .takeIf { it.isNotEmpty() }?.let { foregroundIds ->

                    // remove the foreground commands that were not returned from the server
                    writableDatabase.write {
                        // executeUpdateDelete returns the number of rows the statement removed,
                        // and only that count is logged.
                        val deletedRows =
                            compileStatement(
                                getRemoveTargetedDeviceForegroundPreparedCommandsStatement(foregroundIds.size)
                            ).apply {
                                // SQLite placeholders are 1-based, so three ids such as a, b, c
                                // bind to positions 1, 2 and 3.
                                foregroundIds.forEachIndexed { index, commandId -> bindString(index + 1, commandId) }
                            }.executeUpdateDelete()
                        logger.i("Removed $deletedRows foreground commands that were not returned from the server.")
                    }
                }

            // Runs after the pruning so that foreground commands the server returned again are
            // inserted or have their message refreshed by prepareCommand.
            commands.forEach { prepareCommand(it) }
        } catch (e: AmaApiException) {
            logger.e("Error fetching new commands: ${e.message}", e)
            // intentionally not re-throw the exception to allow data to be executed from the db
        }

        // Foreground rows are only collected here and never executed. Background and unsupported
        // rows produce a result entry straight away.
        val foregroundCommands = mutableListOf<PreparedCommand>()
        val executionResults = mutableListOf<CommandExecutionResult>()
        // A null cursor skips the loop, and the method then returns two empty lists.
        readRawQuery(SELECT_ALL_PREPARED_CMD)?.run {
            while (this.moveToNext()) {
                val command = this.getPreparedCommand()
                when (command.commandType.executionType) {
                    FOREGROUND -> foregroundCommands.add(command)
                    BACKGROUND -> {
                        logger.i("Executing ${command.commandType}:${command.commandId} in the background.")
                        // Runs synchronously on the calling thread. Any exception from
                        // executeCommand, such as AmaManagerBusyException or
                        // CommandInterruptedException, leaves this loop and the whole sync.
                        executionResults.add(executeCommand(command))
                    }
                    // A type with no known execution mode gets the UNSUPPORTED terminal status.
                    // That status is stored and reported, and the row is deleted if the report
                    // succeeds.
                    CommandExecutionType.UNSUPPORTED -> {
                        handleCommandTerminalStatusEvent(command, UNSUPPORTED)
                        logger.e("This command type is not supported: ${command.commandType}")
                        executionResults.add(
                            CommandExecutionResult(
                                commandId = command.commandId,
                                commandType = command.commandType,
                                result = false,
                                exception = CommandNotSupportedException(command.commandType)
                            )
                        )
                    }
                    else -> Unit
                }
            }
        }
        // The foreground list holds stored rows, not only those fetched in this call, so commands
        // from earlier syncs that were not yet executed appear again.
        return SyncAmaCommandsResult(foregroundCommands, executionResults)
    }

    /**
     * Registers a SyncAmaCommandsCallback to start receiving SyncAmaCommandsResult after
     * each sync
     */
    override fun registerSyncAmaCommandsCallback(syncAmaCommandsCallback: SyncAmaCommandsCallback) {
        // Backed by a HashSet, so registering the same callback twice, as judged by equals, keeps
        // only one entry.
        callbacks.add(syncAmaCommandsCallback)
    }

    /**
     * Unregisters a SyncAmaCommandsCallback that was registered previously
     */
    override fun unregisterSyncAmaCommandsCallback(syncAmaCommandsCallback: SyncAmaCommandsCallback) {
        // Removing a callback that was never registered has no effect.
        callbacks.remove(syncAmaCommandsCallback)
    }

    /**
     * Fetch commands from the server, store them locally, report event Acknowledged, and
     * filter for foreground commands to be passed back to the caller.
     */
    override fun syncAmaCommandsFromServer(): SyncAmaCommandsResult {
        // Every registered callback receives the same result object, synchronously and in HashSet
        // iteration order, which is not defined. If fetchAndExecuteCommands throws, no callback is
        // invoked.
        val syncAmaCommandsResult = fetchAndExecuteCommands()

        callbacks.forEach { callback ->
            callback.onResult(syncAmaCommandsResult)
        }
        return syncAmaCommandsResult
    }

    /**
     * Builds the statement removing foreground commands, with one placeholder per command id.
     */
    private fun getRemoveTargetedDeviceForegroundPreparedCommandsStatement(count: Int): String =
        String.format(REMOVE_TARGETED_DEVICE_FOREGROUND_PREPARED_COMMANDS, CharArray(count) { '?' }.joinToString())

    /**
     * Executes the given prepared command. Only one command is executed at a time.
     */
    override fun executeCommand(preparedCommand: PreparedCommand): CommandExecutionResult {
        // tryLock returns at once instead of waiting. A second caller on another thread gets
        // AmaManagerBusyException while a command runs, and the lock is not held on that path, so
        // no unlock is needed.
        return if (!commandExecLock.tryLock()) {
            throw AmaManagerBusyException()
        } else {
            try {
                // Asked once per execution, with the command id. The step it returns stays in
                // force for every report, upload and download in this call. With no callback set,
                // the step becomes null.
                testingErrorStep = amaTestingCommandExecutionCallback?.let {
                    logger.i("Running blocking callback")
                    it(preparedCommand.commandId).also { step ->
                        logger.i("Testing error scenario: $step")
                    }
                }

                // Foreground commands are acknowledged here, at execution. Background commands
                // were already acknowledged in prepareCommand when they were stored.
                if (preparedCommand.commandType.executionType == FOREGROUND)
                    reportCommandEvent(
                        CommandEventMessage(
                            preparedCommand.commandId,
                            Acknowledged
                        )
                    )

                // Each handler first records the attempt through executeBeforeCommand, then asks
                // commandExecCallback for data, then uploads or downloads and records a terminal
                // status.
                val commandExecutionResult = when (preparedCommand.commandType) {
                    GetMiddlewareLogFiles -> handleGetMiddlewareLogFiles(preparedCommand)
                    DownloadPalPackage -> handleDownloadPalPackage(preparedCommand)
                    GetDeviceConfigs -> handleGetDeviceConfigs(preparedCommand)
                    UpdateRus -> handleUpdateRus(preparedCommand)
                    else -> {
                        handleCommandTerminalStatusEvent(preparedCommand, UNSUPPORTED)
                        logger.i("Command Type not supported: ${preparedCommand.commandType}")
                        // This return leaves executeCommand directly, so lastExecutionEndTime is
                        // not written for unsupported types. The finally block still resets the
                        // test step and releases the lock.
                        return CommandExecutionResult(
                            commandId = preparedCommand.commandId,
                            commandType = preparedCommand.commandType,
                            result = false,
                            exception = CommandNotSupportedException(preparedCommand.commandType)
                        )
                    }
                }
                // The handlers have already called handleCommandTerminalStatusEvent, which deletes
                // the row when the report succeeds. This update therefore only changes rows that
                // are still stored, for example ones whose final report failed.
                writableDatabase.write {
                    compileStatement("UPDATE preparedCommands SET lastExecutionEndTime = current_timestamp WHERE commandIdentifier = ?;")
                        .apply {
                            bindString(1, preparedCommand.commandId)
                            executeUpdateDelete()
                        }
                }

                commandExecutionResult
            } catch (e: Exception) { // catch everything to support proper UNLOCKING
                logger.e(e.message, e)
                throw CommandInterruptedException(e)
            } finally {
                // Cleared so that a forced failure step cannot carry over into the next execution.
                testingErrorStep = null
                commandExecLock.unlock()
            }
        }
    }

    /**
     * Prepare a command.
     * AMA primarily operates on PreparedCommand objects.
     */
    fun prepareCommand(command: Command) {
        // commandIdentifier is the primary key, so inserting an id that is already stored raises
        // SQLiteConstraintException instead of creating a second row.
        try {
            writableDatabase.write {
                compileStatement("INSERT INTO preparedCommands (commandIdentifier, commandType, commandMessage, commandStatus) values (?, ?, ?, ?)").apply {
                    bindString(1, command.commandIdentifier)
                    bindLong(2, command.commandType.toLong())
                    bindString(3, command.toJson())
                    bindString(4, PREPARED.name)
                }.executeInsert()
            }
        } catch (e: SQLiteConstraintException) {
            // SQLiteConstraintException will be thrown if this command already exists in the DB
            logger.e("Command with identifier ${command.commandIdentifier} already exists!")
            // For a duplicate, only foreground commands get their stored message replaced with the
            // new JSON. Duplicate background commands keep the message they were first stored
            // with.
            if (getCommandType(command.commandType).executionType == FOREGROUND) {
                // allow ACC to update the payload location (for foreground commands)
                logger.i("Updating payload location for foreground command")
                writableDatabase.write {
                    compileStatement("UPDATE preparedCommands SET commandMessage = ? WHERE commandIdentifier = ?;")
                        .apply {
                            bindString(1, command.toJson())
                            bindString(2, command.commandIdentifier)
                            executeUpdateDelete()
                        }
                }
            }
        }
        // This sits outside the try, so a background command is acknowledged again each time the
        // server returns it, even when it was already stored. A failed acknowledgement is stored
        // in commandReportingEvent for maintenance to retry.
        if (getCommandType(command.commandType).executionType == BACKGROUND) {
            reportCommandEvent(CommandEventMessage(command.commandIdentifier, Acknowledged))
        }
    }

    /**
     * Activates the device with AMA unless it is already activated.
     */
    override fun activate(activationKey: String): Boolean {
        // Returns true without calling activate when the API already reports the device as
        // activated. Otherwise it returns whatever amaApi.activate returns.
        return if (amaApi.deviceActivated()) {
            logger.d("AMA already activated!")
            true
        } else {
            amaApi.activate(activationKey)
        }
    }

    /**
     * Deletes all locally stored commands and clears the AMA credentials.
     */
    override fun clearCredentials(): Boolean {
        // A null where clause deletes every row, so all pending commands and all pending retries
        // are dropped before the credentials are cleared.
        writableDatabase.write {
            val deletedRows = delete("preparedCommands", null, null)
            logger.d("Deleted $deletedRows record(s) from the DB from clearing AMA credentials")
        }
        return amaApi.clearCredentials()
    }

    /**
     * Read from amaApi on every access and not cached here.
     */
    override val registrationId: String?
        get() = amaApi.getRegistrationId()

    /**
     * Drop tables locally, deleting all records.
     */
    fun clearTables() = writableDatabase.write { execSQL("DROP TABLE IF EXISTS preparedCommands;"); onCreate(this) }

    /**
     * A non-null commandReportingEvent marks an event whose report failed, and a non-null
     * terminalStatus marks a finished command whose row is still stored. The two attempt counters
     * start at 0, and dateAdded is filled in by SQLite.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE preparedCommands (commandIdentifier TEXT PRIMARY KEY, commandType INTEGER NOT NULL, commandMessage TEXT, commandReportingEvent TEXT, commandStatus TEXT, terminalStatus TEXT, terminalStatusReportingAttempts INTEGER NOT NULL DEFAULT(0), executionAttempts INTEGER NOT NULL DEFAULT(0), lastExecutionStartTime TEXT, lastExecutionEndTime TEXT, localDownloadPath TEXT,dateAdded TEXT NOT NULL DEFAULT current_timestamp);")
    }

    /**
     * The helper is created with version 1, so this runs only if the version passed to
     * DatabaseHelper is raised.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // only one version a.t.m.
    }

    /**
     * All commands are persisted and kept up to date as they complete.
     * When all interactions have properly completed for a command, we
     * can go ahead and remove it from the local DB.
     *
     * @param commandTerminalStatus the result of executing the payload
     * @param forceServerUpdate pass false to skip storing the terminal status locally and only report it.
     */
    private fun handleCommandTerminalStatusEvent(
        command: PreparedCommand,
        commandTerminalStatus: CommandTerminalStatus,
        forceServerUpdate: Boolean = true
    ) {
        // The stored terminalStatus is what performMaintenance reads back to retry the report.
        // Maintenance passes false because the status is already stored.
        if (forceServerUpdate) {
            writableDatabase.write {
                compileStatement(UPDATE_TERMINAL_STATUS_CMD)
                    .apply {
                        bindString(1, commandTerminalStatus.name)
                        bindString(2, command.commandId)
                        executeUpdateDelete()
                    }
            }
        }

        // With testingErrorStep set to FAILED_FINAL_COMMAND_REPORTING_EVENT, the report is skipped
        // and the failure branch below runs as if the server call had failed.
        @Suppress("TooGenericExceptionCaught")
        try {
            if (testingErrorStep == FAILED_FINAL_COMMAND_REPORTING_EVENT)
                throw AmaApiException("Testing Forced Failed Reporting Event")

            // The terminal status is sent as its mapped event through amaCommandEvent, not under
            // its own name.
            amaApi.reportCommandEvent(
                CommandEventMessage(
                    command.commandId,
                    commandTerminalStatus.amaCommandEvent
                )
            )

            // Deleting the row only after a successful report ends the command's local lifetime.
            // Until then it stays stored for retries.
            writableDatabase.write {
                compileStatement("DELETE FROM preparedCommands WHERE commandIdentifier = ?;").apply {
                    bindString(1, command.commandId)
                    executeUpdateDelete()
                }
            }
        } catch (e: AmaApiException) {
            // Only AmaApiException is handled here. Any other exception from the report or the
            // delete propagates to the caller.
            logger.e(
                "Failed to report final command event ${commandTerminalStatus.name} for ${command.commandId}. Will run on maintenance."
            )
            // The row keeps its terminalStatus, so the next performMaintenance tries again. The
            // counter only records how many reports failed, and nothing in this class reads it.
            writableDatabase.write {
                compileStatement("UPDATE preparedCommands SET terminalStatusReportingAttempts = terminalStatusReportingAttempts + 1 WHERE commandIdentifier = ?;")
                    .apply {
                        bindString(1, command.commandId)
                        executeUpdateDelete()
                    }
            }
        }
    }

    /**
     * Signal to the MMS that we've acknowledged/executed/etc this command.
     *
     * We'll track and attempt to notify the MMS in the event we're unable to immediately upon failures.
     *
     * @param message a populated [CommandEventMessage] instance
     */
    @Suppress("TooGenericExceptionCaught")
    private fun reportCommandEvent(message: CommandEventMessage) {
        // The forced test failures apply only to their matching event. For example, FAILED_ACK
        // fails only Acknowledged reports and lets PayloadExecutionStarted through.
        val success = try {
            if (message.commandEvent == Acknowledged) {
                if (testingErrorStep == FAILED_ACK)
                    throw AmaApiException("Testing Forced Failed Acknowledged")
            }

            if (message.commandEvent == PayloadExecutionStarted) {
                if (testingErrorStep == FAILED_REPORT_EXECUTION_START)
                    throw AmaApiException("Testing Forced Failed PayloadExecutionStarted")
            }

            amaApi.reportCommandEvent(message)
            true
        } catch (e: AmaApiException) {
            logger.e(
                "Error Reporting Command: " +
                    "`${message.commandId}` " +
                    "Event: `${message.commandEvent}`",
                e
            )
            false
        }

        // On success the pending event is cleared to null. On failure its name is stored, for
        // example Acknowledged, which makes the row match the maintenance query. If no row has
        // this id, zero rows change.
        writableDatabase.write {
            compileStatement("UPDATE preparedCommands SET commandReportingEvent = ? WHERE commandIdentifier = ?;")
                .apply {
                    if (success) {
                        bindNull(1)
                    } else {
                        bindString(1, message.commandEvent.name)
                    }
                    bindString(2, message.commandId)
                    executeUpdateDelete()
                }
        }
    }

    /**
     * Attempts to retry any event reporting failures.
     * This should be executed with moderate frequency.
     */
    override fun performMaintenance() {
        logger.i("Performing maintenance")
        // A row matched by both queries is added twice and handled twice in one run.
        val commandsToRetry = mutableListOf<PreparedCommand>()

        // fetch all requiring terminal status updates
        readRawQuery(
            SELECT_ALL_REQUIRES_SERVER_TERMINAL_STATUS_UPDATE_CMD
        )?.run {
            while (moveToNext()) {
                commandsToRetry.add(this.getPreparedCommand())
            }
        }

        // fetch all requiring command event updates
        readRawQuery("SELECT * FROM preparedCommands WHERE commandReportingEvent IS NOT NULL;")?.run {
            while (moveToNext()) {
                commandsToRetry.add(this.getPreparedCommand())
            }
        }

        // process each identified record/attempt retry depending on type
        commandsToRetry.forEach { preparedCommand ->
            preparedCommand.terminalStatus?.run {
                // A stored terminal status takes precedence. The run block returns Unit, which is
                // not null, so the elvis branch is skipped and the pending event is not retried
                // for that entry.
                logger.d("Updating terminal status '$this' for command: ${preparedCommand.commandId}")
                // forceServerUpdate false skips rewriting the status and only reports it again. A
                // successful report deletes the row.
                handleCommandTerminalStatusEvent(preparedCommand, this, forceServerUpdate = false)
            } ?: preparedCommand.commandReportingEvent?.run {
                logger.d("Updating reporting event '$this' for command: ${preparedCommand.commandId}")
                // Re-sends the stored event. Success clears commandReportingEvent, and another
                // failure writes the same name back.
                reportCommandEvent(CommandEventMessage(preparedCommand.commandId, this))
            }
        }
    }

    /**
     * The callback takes effect from the next executeCommand call. It runs on the executing thread
     * while the command lock is held, so a slow callback keeps other executions busy.
     */
    @AmaTestingFunction
    override fun addTestingCommandExecutionCallback(action: (String) -> AmaTestingExecutionErrorStep) {
        logger.i("Command execution blocking callback is ENABLED!")
        amaTestingCommandExecutionCallback = action
    }

    @AmaTestingFunction
    override fun removeTestingCommandExecutionCallback() {
        logger.i("Command execution blocking callback is DISABLED!")
        amaTestingCommandExecutionCallback = null
        // Clearing the step here also stops forced failures for the remaining steps of a command
        // that is already executing.
        testingErrorStep = null
    }

    /**
     * Function for select commands, prepare them using [getPreparedCommand] then execute them
     * using [function]
     */
    private fun executeForPreparedCommands(
        sql: String,
        function: (PreparedCommand) -> Unit
    ) {
        // Calls function once per row in cursor order. A null cursor calls it zero times.
        readRawQuery(sql)?.run {
            while (moveToNext()) {
                function(getPreparedCommand())
            }
        }
    }

    /**
     * Handling of a GetMiddlewareLogFiles [PreparedCommand].
     * This command will delegate to [commandExecCallback] to retrieve the log
     * file(s), then upload those log files to Azure.
     */
    private fun handleGetMiddlewareLogFiles(command: PreparedCommand): CommandExecutionResult {
        // The attempt is recorded and PayloadExecutionStarted may be reported before the client is
        // asked to produce anything.
        executeBeforeCommand(command)
        // The client receives the stored command parameters, or null when the stored message could
        // not be parsed into a command.
        val executionData = commandExecCallback.executeCommand(
            GetMiddlewareLogFiles,
            command.command?.commandParameters
        )
        return handleUpload(command, executionData)
    }

    /**
     * Unlike the other handlers, this asks the client without passing command parameters.
     */
    private fun handleDownloadPalPackage(command: PreparedCommand): CommandExecutionResult {
        executeBeforeCommand(command)
        // The package location is taken from the stored command's request inside handleDownload,
        // not from the client.
        val executionData = commandExecCallback.executeCommand(DownloadPalPackage)
        return handleDownload(command, executionData)
    }

    /**
     * Follows the same upload path as log files. The client supplies the file, and handleUpload
     * sends it to response.location.
     */
    private fun handleGetDeviceConfigs(command: PreparedCommand): CommandExecutionResult {
        executeBeforeCommand(command)
        val executionData = commandExecCallback.executeCommand(
            GetDeviceConfigs,
            command.command?.commandParameters
        )
        return handleUpload(command, executionData)
    }

    /**
     * Downloads like DownloadPalPackage but also passes the command parameters to the client.
     */
    private fun handleUpdateRus(command: PreparedCommand): CommandExecutionResult {
        executeBeforeCommand(command)
        val executionData = commandExecCallback.executeCommand(
            UpdateRus,
            command.command?.commandParameters
        )
        return handleDownload(command, executionData)
    }

    @Suppress("TooGenericExceptionCaught", "MagicNumber")
    private fun handleDownload(
        command: PreparedCommand,
        commandExecutionData: CommandExecutionData
    ): CommandExecutionResult {
        // Only UNSUPPORTED and NOT_DOWNLOADED from the client end the command here. Any other
        // status, including FAILURE, goes on to the download.
        when (commandExecutionData.commandTerminalStatus) {
            UNSUPPORTED -> {
                handleCommandTerminalStatusEvent(command, commandExecutionData.commandTerminalStatus)
                return CommandExecutionResult(
                    commandId = command.commandId,
                    commandType = command.commandType,
                    result = false,
                    exception = CommandNotSupportedException(command.commandType)
                )
            }
            NOT_DOWNLOADED -> {
                handleCommandTerminalStatusEvent(command, commandExecutionData.commandTerminalStatus)
                return CommandExecutionResult(
                    commandId = command.commandId,
                    commandType = command.commandType,
                    result = false,
                    exception = commandExecutionData.error
                )
            }
            else -> Unit
        }

        // The takeIf calls serve only as null checks. Every path inside the inner block leaves
        // through a return from handleDownload, so the code after each block runs only when its
        // value is null.
        command.command?.request?.location?.takeIf { pkgUrl ->
            commandExecutionData.downloadLocation?.takeIf { downloadLocation ->

                try {
                    if (testingErrorStep == FAILED_DOWNLOAD)
                        throw DownloadFailureException("Testing Forced Failed Download")

                    // URL(pkgUrl) throws MalformedURLException for a bad location, and that is
                    // handled separately in the catch below.
                    azureApi.downloadFromBlobWithSASUrl(
                        URL(pkgUrl),
                        downloadLocation,
                        ".zip"
                    )

                    // SUCCESS is recorded only after the download call returns without an
                    // exception.
                    handleCommandTerminalStatusEvent(command, SUCCESS)
                    return CommandExecutionResult(
                        commandId = command.commandId,
                        commandType = command.commandType,
                        result = true
                    )
                } catch (e: Exception) {
                    when (e) {
                        is DownloadFailureException -> {
                            logger.e("Download Error: ${e.message}", e)
                            // A download failure maps to NOT_DOWNLOADED, while a bad URL below
                            // maps to FAILURE.
                            handleCommandTerminalStatusEvent(command, NOT_DOWNLOADED)
                            return CommandExecutionResult(
                                commandId = command.commandId,
                                commandType = command.commandType,
                                result = false,
                                exception = e
                            )
                        }
                        is MalformedURLException -> {
                            logger.e("Invalid URL", e)
                            handleCommandTerminalStatusEvent(command, FAILURE)
                            return CommandExecutionResult(
                                commandId = command.commandId,
                                commandType = command.commandType,
                                result = false,
                                exception = e
                            )
                        }
                        else -> {
                            // No terminal status is recorded for other exceptions, so the row
                            // stays stored without a terminalStatus and maintenance does not pick
                            // it up for a terminal report.
                            logger.e("Error executing command", e)
                            return CommandExecutionResult(
                                commandId = command.commandId,
                                commandType = command.commandType,
                                result = false,
                                exception = e
                            )
                        }
                    }
                }
            }
            // only reached if commandExecutionData.downloadLocation is null
            logger.e("CommandExecutionData missing required downloadLocation")
            // The client gave no place to store the download, so the command is failed without any
            // transfer.
            handleCommandTerminalStatusEvent(command, FAILURE)
            return CommandExecutionResult(
                commandId = command.commandId,
                commandType = command.commandType,
                result = false
            )
        } // only reach here if command.command?.request?.location is null

        logger.e("Command missing required download data: command.request.location")
        // The stored command has no package location, so FAILURE is recorded and no download is
        // attempted.
        handleCommandTerminalStatusEvent(command, FAILURE)
        return CommandExecutionResult(
            commandId = command.commandId,
            commandType = command.commandType,
            result = false
        )
    }

    /**
     * Prepare for and upload the given command, including status updating.
     */
    private fun handleUpload(
        command: PreparedCommand,
        commandExecutionData: CommandExecutionData
    ): CommandExecutionResult {
        // For uploads, both UNSUPPORTED and FAILURE from the client end the command. Any other
        // status continues to the upload.
        when (commandExecutionData.commandTerminalStatus) {
            UNSUPPORTED -> {
                handleCommandTerminalStatusEvent(command, commandExecutionData.commandTerminalStatus)
                return CommandExecutionResult(
                    commandId = command.commandId,
                    commandType = command.commandType,
                    result = false,
                    exception = CommandNotSupportedException(command.commandType)
                )
            }
            FAILURE -> {
                handleCommandTerminalStatusEvent(command, commandExecutionData.commandTerminalStatus)
                return CommandExecutionResult(
                    commandId = command.commandId,
                    commandType = command.commandType,
                    result = false,
                    exception = commandExecutionData.error
                )
            }
            else -> Unit
        }

        // The same null-check pattern as handleDownload. The target is response.location and the
        // file comes from the client.
        command.command?.response?.location?.takeIf { azureLocation ->
            commandExecutionData.file?.takeIf { logFilesFile ->

                @Suppress("TooGenericExceptionCaught")
                try {
                    if (testingErrorStep == FAILED_UPLOAD)
                        throw UploadFailureException("Testing Forced Failed Upload")

                    // SUCCESS is recorded only if the upload returns without an exception.
                    azureApi.uploadToBlobWithSASUrl(URL(azureLocation), logFilesFile)
                    handleCommandTerminalStatusEvent(command, SUCCESS)
                    return CommandExecutionResult(
                        commandId = command.commandId,
                        commandType = command.commandType,
                        result = true
                    )
                } catch (e: Exception) {
                    when (e) {
                        is UploadFailureException -> {
                            logger.e("Upload Error: ${e.message}", e)
                            // Upload failures and bad URLs both end as FAILURE, unlike downloads,
                            // which use NOT_DOWNLOADED for transfer failures.
                            handleCommandTerminalStatusEvent(command, FAILURE)
                            return CommandExecutionResult(
                                commandId = command.commandId,
                                commandType = command.commandType,
                                result = false,
                                exception = e
                            )
                        }
                        is MalformedURLException -> {
                            logger.e("Invalid URL", e)
                            handleCommandTerminalStatusEvent(command, FAILURE)
                            return CommandExecutionResult(
                                commandId = command.commandId,
                                commandType = command.commandType,
                                result = false,
                                exception = e
                            )
                        }
                        else -> {
                            // As with downloads, no terminal status is written for other
                            // exceptions, so the row remains without one.
                            logger.e("Error executing command", e)
                            return CommandExecutionResult(
                                commandId = command.commandId,
                                commandType = command.commandType,
                                result = false,
                                exception = e
                            )
                        }
                    }
                }
            }
            // only reached if commandExecutionData.file is null
            logger.e("CommandExecutionData missing required file")
            // The client returned no file, so nothing is uploaded and the command is failed.
            handleCommandTerminalStatusEvent(command, FAILURE)
            return CommandExecutionResult(
                commandId = command.commandId,
                commandType = command.commandType,
                result = false
            )
        } // only reach here if command.command?.response?.location is null

        logger.e("Command missing required upload data: command.response.location")
        // The stored command has no upload target, so FAILURE is recorded without contacting
        // Azure.
        handleCommandTerminalStatusEvent(command, FAILURE)
        return CommandExecutionResult(
            commandId = command.commandId,
            commandType = command.commandType,
            result = false
        )
    }

    /**
     * Runs at the start of every handler, before the client is asked to do anything.
     */
    private fun executeBeforeCommand(command: PreparedCommand) {
        writableDatabase.write {
            compileStatement(UPDATE_EXECUTE_BEFORE_CMD).apply {
                bindString(1, command.commandId)
                executeUpdateDelete()
            }
        }

        // The row is read back after the update. The !! treats a missing row as an error, which
        // executeCommand wraps. Only when executionAttempts reads 1 is PayloadExecutionStarted
        // reported, so a second attempt on the same row does not report it again.
        selectCommandWithId(command.commandId)!!.apply {
            if (this.executionAttempts == 1) {
                logger.i("First attempt executing command: ${this.commandId}, reporting event to server.")
                reportCommandEvent(CommandEventMessage(this.commandId, PayloadExecutionStarted))
            }
        }
    }

    /**
     * Given a CommandIdentifier, fetch a PreparedCommand.
     */
    fun selectCommandWithId(commandIdentifier: String): PreparedCommand? =
        readRawQuery("SELECT * FROM preparedCommands WHERE commandIdentifier = ?;", commandIdentifier)?.run {
            // Only the first row is read. commandIdentifier is the primary key, so at most one row
            // can match.
            moveToFirst()
            getPreparedCommand()
        }

    /**
     * The current size of the command table.
     */
    fun getNumberRecords(): Int = readableDatabase.read {
        // Counts the rows through the cursor's count. A null cursor counts as 0.
        readRawQuery("SELECT * FROM preparedCommands;")?.run {
            count
        } ?: 0
    }

    /**
     * @return A [PreparedCommand] instance parsed out from the current row of the [Cursor]
     */
    @Suppress("ThrowsCount")
    private fun Cursor.getPreparedCommand() =
        PreparedCommand(
            getColumnValueString("commandIdentifier")!!,
            getCommandType(getColumnValueLong("commandType")?.toInt() ?: 0),
            getColumnValueString("commandMessage")?.let { Command.parse(it) },
            getColumnValueString("commandReportingEvent")?.let { CommandEvent.valueOf(it) },
            CommandStatus.valueOf(getColumnValueString("commandStatus")!!),
            getColumnValueString("terminalStatus")?.let { CommandTerminalStatus.valueOf(it) },
            getColumnValueLong("terminalStatusReportingAttempts")!!.toInt(),
            getColumnValueLong("executionAttempts")!!.toInt(),
            getColumnValueString("lastExecutionStartTime")?.let { dateFormat.parse(it) },
            getColumnValueString("lastExecutionEndTime")?.let { dateFormat.parse(it) },
            getColumnValueString("localDownloadPath"),
            getColumnValueString("dateAdded")?.let { dateFormat.parse(it) }
        )
}
