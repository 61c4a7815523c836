/*
 * Runs the manifests of a PAL profile one after another against one device driver. PalEngineState
 * carries the position (manifestId, commandId), the pending activation level and the verify
 * progress from one call to the next. startManifest checks install history and hands off to
 * runNextCommand, which either runs one command through runCommand or, once the commands are used
 * up, applies any pending activation and runs runVerifyEngine before doneManifest records the
 * version and starts the next manifest. Each driver operation is preceded by
 * callbacks.waitForResult and ends the call chain, leaving the next step to the callbacks. Any
 * failure ends the whole update through manifestFailed and onComplete.
 */
package com.valrefen.fcc.pal.engine

import com.valrefen.fcc.DriverMap
import com.valrefen.fcc.pal.PalManifest
import com.valrefen.fcc.pal.parser.PalHistory
import com.valrefen.logger.Logger
import com.valrefen.network.ama.models.PalValidationError
import com.valrefen.poilib.ConfigReadRequest
import com.valrefen.poilib.ConfigWriteRequest
import com.valrefen.poilib.FileWriteRequest
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.PoiDeviceState
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.file.PoiDeviceFilesRequest

/**
 * A singleton, so deviceAllowed is one value shared by every update run through it.
 */
internal object PalEngine {
    /**
     * BeginDeviceCheck sets this false, AllowDevice sets it true, and EndDeviceCheck fails the
     * manifest while it is still false. It starts true and nothing here resets it, so an
     * EndDeviceCheck with no BeginDeviceCheck before it passes, and the value carries over between
     * manifests and between updates.
     */
    private var deviceAllowed = true

    /**
     * Entry point for each manifest, the first one being manifestId 0. When manifestId is past the
     * last manifest, which includes an empty manifest list, the update is reported complete.
     * verifyState is reset here so that each manifest's verification starts again from its first
     * stage.
     */
    fun startManifest(state: PalEngineState, palHistory: PalHistory, callbacks: PalEngineCallbacks, logger: Logger) {
        if (state.manifestId < state.palProfile.manifests.size) {
            val currentManifest = state.palProfile.manifests[state.manifestId]
            val currentDevice = state.driver.underlyingDevice
            val serialNumber = currentDevice.properties.serialNumber
            state.verifyState.reset()

            // When the history refuses the manifest for this serial number, manifestFailed is
            // called, which ends the whole update instead of skipping on to the next manifest.
            if (!palHistory.shouldInstallManifest(serialNumber, currentManifest, logger)) {
                manifestFailed(
                    IllegalArgumentException("PAL cannot apply manifest (${currentManifest.name}.${currentManifest.variant} ${currentManifest.version}) since it is lower than or same as installed device manifest."),
                    state, palHistory, callbacks, logger,
                )
            } else {
                logger.d("PAL installing manifest ${currentManifest.name} ${currentManifest.variant} ${currentManifest.version}")
                runNextCommand(state, palHistory, callbacks, logger)
            }
        } else {
            callbacks.onComplete(PalUpdateCompleteResponse(state))
        }
    }

    /**
     * Stores the new version against the device serial number, then adds a success result. It
     * advances manifestId and restarts commandId at 0 so that startManifest begins the next
     * manifest at its first command. Because it calls startManifest directly, the calls nest when
     * several manifests finish without waiting on the device.
     */
    private fun doneManifest(
        state: PalEngineState,
        palHistory: PalHistory,
        callbacks: PalEngineCallbacks,
        logger: Logger,
    ) {
        val currentManifest = state.palProfile.manifests[state.manifestId]
        val currentDevice = state.driver.underlyingDevice
        val serialNumber = currentDevice.properties.serialNumber
        logger.i("Manifest ${currentManifest.name} ${currentManifest.variant} ${currentManifest.version} installed successfully.")
        palHistory.setCurrentVersionForManifest(
            serialNumber,
            currentManifest.name,
            currentManifest.variant,
            currentManifest.version,
        )
        state.manifestProgress.add(PalManifestResult(currentManifest, true))
        state.manifestId++
        state.commandId = 0
        startManifest(state, palHistory, callbacks, logger)
    }

    /**
     * Leaves manifestId and commandId unchanged, adds a failed result for the current manifest and
     * calls onComplete, so no later manifest is attempted. A given errorMessage is appended after
     * a colon, giving "Manifest <name> failed to install: <errorMessage>", and e is kept as the
     * cause of PalUpdateOperationFailedException.
     */
    private fun manifestFailed(
        e: Exception,
        state: PalEngineState,
        palHistory: PalHistory,
        callbacks: PalEngineCallbacks,
        logger: Logger,
        errors: List<PalValidationError>? = null,
        errorMessage: String? = null,
    ) {
        val currentManifest = state.palProfile.manifests[state.manifestId]
        val failedMessage = "Manifest ${currentManifest.name} failed to install"
        val failedExceptionMessage = errorMessage?.let {
            "$failedMessage: $errorMessage"
        } ?: failedMessage
        val failedException = PalUpdateOperationFailedException(failedExceptionMessage, e)
        logger.e(failedException.message, e)

        state.manifestProgress.add(
            PalManifestResult(currentManifest, false, errors, failedException),
        )
        callbacks.onComplete(PalUpdateCompleteResponse(state))
    }

    /**
     * Returns the activation level the command left pending, or NONE once the commands are
     * finished or the manifest has failed. A commandId outside 0 until commands.size, whether
     * negative or past the end, counts as the end of the manifest's commands.
     */
    fun runNextCommand(
        state: PalEngineState,
        palHistory: PalHistory,
        callbacks: PalEngineCallbacks,
        logger: Logger,
    ): PalCommandActivationMethod {
        val requestedActivationLevel = state.level
        // manifestId must index an existing manifest here; startManifest checks this before the
        // first call for each manifest.
        val currentManifest = state.palProfile.manifests[state.manifestId]
        val commands = currentManifest.commands
        if (state.commandId < 0 || state.commandId >= commands.size) {
            // A pending offline cycle is dropped when the driver is already CLOSED, because the
            // cycle has nothing left to do, and the manifest goes on to verification.
            if (state.level == PalCommandActivationMethod.CYCLEOFFLINE && state.driver.state == PoiDeviceState.CLOSED) {
                state.level = PalCommandActivationMethod.NONE
            }

            if (state.level == PalCommandActivationMethod.NONE) { //No more commands
                // waitForResult comes before runVerifyEngine here, as it comes before the other
                // driver calls in this object, because verification can send a file or config
                // read.
                callbacks.waitForResult(state, callbacks)
                if (runVerifyEngine(state, currentManifest, palHistory, callbacks, logger)) {
                    doneManifest(state, palHistory, callbacks, logger)
                } else {
                    // Verification has either failed the manifest or sent an asynchronous file or
                    // config read. The engine resumes when that result arrives through the
                    // callbacks, so this call stops here without finishing the manifest.
                    return PalCommandActivationMethod.NONE // return will happen after callback
                }
            } else {
                // The commands are finished but an activation is still pending, for example REBOOT
                // left by a FileWrite with no Apply command after it. Because the level is cleared
                // before apply, a later call with commandId still past the end goes to
                // verification instead of applying again.
                val immediateActivationLevel = state.level

                // Clear the pending level before applying it
                state.level = PalCommandActivationMethod.NONE

                callbacks.waitForResult(state, callbacks)
                apply(
                    immediateActivationLevel,
                    state,
                    logger,
                    callbacks,
                )
            }
            return PalCommandActivationMethod.NONE
        } else {
            val command = commands[state.commandId]
            // Any exception the command throws, including the PoiLibFailureException for rejected
            // or unchecked devices, fails the manifest with that command's errorMsg added to the
            // message.
            try {
                state.level = requestedActivationLevel
                return runCommand(command, palHistory, state, callbacks, logger)
            } catch (e: Exception) {
                manifestFailed(
                    e,
                    state,
                    palHistory,
                    callbacks,
                    logger,
                    errorMessage = command.options.errorMsg,
                )
                return PalCommandActivationMethod.NONE
            }
        }
    }

    /**
     * Returns true only when verification has finished with no failed checks, and only then does
     * the caller complete the manifest. With null verifyData, or a verify state already done, it
     * goes straight to the error check.
     */
    internal fun runVerifyEngine(
        state: PalEngineState,
        currentManifest: PalManifest,
        palHistory: PalHistory,
        callbacks: PalEngineCallbacks,
        logger: Logger,
    ): Boolean {
        val verifyData = currentManifest.verifyData
        // Each call moves the verify state one stage forward. Stages with nothing to check, and
        // the version stage, which runs in place, recurse at once. A device read returns false
        // and waits for its result; failed checks also return false after failing the manifest.
        if (verifyData != null && !state.verifyState.isDone()) {
            when (val nextState = state.verifyState.getNextStateInfo(verifyData)) {
                is PalVerifyState.Progress.Files -> {
                    logger.i("Verifying files for PAL package")
                    if (nextState.files.isNotEmpty()) {
                        // This only sends the request and does not read its result. Duplicate
                        // filenames become a single entry in the request.
                        getDeviceFilesInfo(nextState.files, state.driver)
                        return false
                    } else {
                        return runVerifyEngine(state, currentManifest, palHistory, callbacks, logger)
                    }
                }
                is PalVerifyState.Progress.Config -> {
                    logger.i("Verifying configs for PAL package")
                    val configs = nextState.configs
                    if (configs.isNotEmpty()) {
                        readDeviceConfigs(configs, state.driver)
                        return false
                    } else {
                        return runVerifyEngine(state, currentManifest, palHistory, callbacks, logger)
                    }
                }
                is PalVerifyState.Progress.Version -> {
                    logger.i("Verifying version for PAL package")
                    val version = nextState.versions
                    if (version.isNotEmpty()) {
                        // validateVersions receives the whole state and returns nothing here, so
                        // any failure it finds reaches the hasErrors check below only through that
                        // state.
                        PalVerifyHelper.validateVersions(state, logger)
                    }
                    return runVerifyEngine(state, currentManifest, palHistory, callbacks, logger)
                }
                is PalVerifyState.Progress.Done -> {
                    logger.i("Done verifying PAL package")
                }
                else -> {}
            }
        }

        // When checks fail, the manifest is reported failed through onComplete and false is
        // returned, so the caller does not go on to doneManifest.
        if (state.verifyState.hasErrors()) {
            manifestFailed(
                e = Exception("Had PAL verification error"),
                state = state,
                palHistory = palHistory,
                callbacks = callbacks,
                logger = logger,
                errors = state.verifyState.failedChecks,
            )
            return false
        }
        return true
    }

    /**
     * Tests run in the order of the when branches: first the device-check markers, then the
     * driver, firmware type, version range and excluded-version filters, then the command kinds.
     * Begin and EndDeviceCheck therefore ignore the option filters, while AllowDevice and
     * RejectDevice act only on devices that pass them. A skipped command returns whatever the next
     * command returns.
     */
    private fun runCommand(
        command: PalCommand,
        palHistory: PalHistory,
        state: PalEngineState,
        callbacks: PalEngineCallbacks,
        logger: Logger,
    ): PalCommandActivationMethod {
        var requestedActivationLevel = state.level
        val currentDevice = state.driver.underlyingDevice
        val deviceFirmwareVersion = currentDevice.properties.firmwareVersion
        val currentDriver = DriverMap.getDriverNameForServer(state.driver.underlyingDevice.properties.driver)
        // Joins the server driver name and the product name with a hyphen, so driver name "a" and
        // product "b" give "a-b" for isValidForFirmwareType.
        val currentFirmwareType = "$currentDriver-${state.driver.underlyingDevice.properties.productName}"

        // Skip the current command by incrementing commandId and calling runNextCommand
        val skipCurrentCommand = {
            state.commandId++
            runNextCommand(state, palHistory, callbacks, logger)
        }

        // Each skip runs the next command recursively, so a run of skipped commands is handled in
        // one call chain that ends at a command that talks to the device or at the end of the
        // manifest.
        return when {
            command is PalCommand.BeginDeviceCheck -> {
                logger.d("PAL DeviceCheck: Start")
                deviceAllowed = false
                skipCurrentCommand()
            }
            command is PalCommand.EndDeviceCheck -> {
                logger.d("PAL DeviceCheck: End")
                if (!deviceAllowed) {
                    throw PoiLibFailureException("This device is not supported (end device check).", 3140)
                }
                skipCurrentCommand()
            }
            !command.options.isValidForDriver(currentDriver) -> {
                logger.w("PAL skipping command; allowed driver ${command.options.driver} does not apply to this driver type $currentDriver: $command")
                skipCurrentCommand()
            }
            !command.options.isValidForFirmwareType(currentFirmwareType) -> {
                logger.w("PAL skipping command; allowed firmware ${command.options.firmwareType} does not apply to this firmware type $currentFirmwareType: $command")
                skipCurrentCommand()
            }
            !command.options.isValidForFirmwareVersion(deviceFirmwareVersion) -> {
                logger.w("PAL skipping command; allowed version range ${command.options.minVersion} - ${command.options.maxVersion} does not apply to device version $deviceFirmwareVersion: $command")
                skipCurrentCommand()
            }
            !command.options.isNotBadFirmwareVersion(deviceFirmwareVersion) -> {
                logger.w("PAL skipping command; cannot be applied to version ${command.options.notVer}: $command")
                skipCurrentCommand()
            }
            command is PalCommand.FileWrite -> {
                // A firmware file sets the pending level to NONE, discarding any level that
                // earlier commands raised, and announces a reboot instead. Otherwise the pending
                // level only goes up: with NONE pending and a command asking for REBOOT, REBOOT
                // becomes pending, while a command with a lower level leaves the pending one as it
                // is.
                var chosenActivationLevel = requestedActivationLevel
                if (command.isFirmware) {
                    chosenActivationLevel = PalCommandActivationMethod.NONE
                } else if (command.activationMethod.level > requestedActivationLevel.level) {
                    chosenActivationLevel = command.activationMethod
                }
                // commandId and level are updated before waitForResult and the driver call, so at
                // that point the state already names the next command and the level still to be
                // applied.
                state.commandId++
                state.level = chosenActivationLevel
                if (command.isFirmware) {
                    callbacks.notifyOfPendingReboot(state)
                }

                logger.i("PAL writing file [${state.driver.state.name}]: ${command.sourceFile.fileName} -> ${command.targetFileName}")

                callbacks.waitForResult(state, callbacks)

                // Actually write the file using the driver
                writeFileToDevice(command, state.driver)
                chosenActivationLevel
            }
            command is PalCommand.WriteEmvConfigs -> {
                // Writing EMV configs never changes the pending level.
                state.commandId++
                state.level = requestedActivationLevel

                callbacks.waitForResult(state, callbacks)

                writePackageToDevice(command, state.driver)
                requestedActivationLevel
            }
            command is PalCommand.Config -> {
                var chosenActivationLevel = requestedActivationLevel
                logger.i("PAL writing config: ${command.key} -> ${command.inputValue}")

                // Raises the pending level in the same way as a non-firmware FileWrite does.
                if (command.activationMethod.level > requestedActivationLevel.level) {
                    chosenActivationLevel = command.activationMethod
                }

                state.commandId++
                state.level = chosenActivationLevel

                callbacks.waitForResult(state, callbacks)

                configDevice(command, state.driver)
                chosenActivationLevel
            }
            command is PalCommand.Apply -> {
                // Skipping keeps the pending level, so a CYCLEOFFLINE skipped here because the
                // driver is CLOSED stays pending until runNextCommand drops it at the end of the
                // commands.
                if (state.level == PalCommandActivationMethod.NONE) { // No need to call apply if there was no commands
                    skipCurrentCommand()
                } else if (state.level == PalCommandActivationMethod.CYCLEOFFLINE && state.driver.state == PoiDeviceState.CLOSED) { // no need for cycle offline if in offlne
                    skipCurrentCommand()
                } else {
                    // The pending level is applied now and reset to NONE, so the commands after it
                    // start raising it again from nothing.
                    val immediateActivationLevel = state.level

                    state.commandId++
                    state.level = PalCommandActivationMethod.NONE

                    callbacks.waitForResult(state, callbacks)

                    apply(
                        immediateActivationLevel,
                        state,
                        logger,
                        callbacks,
                    )
                    PalCommandActivationMethod.NONE
                }
            }
            command is PalCommand.RejectDevice -> {
                // Caught in runNextCommand, which fails the manifest.
                throw PoiLibFailureException("This device is not supported (reject device).", 3140)
            }
            command is PalCommand.AllowDevice -> {
                logger.d("PAL DeviceCheck: Device allowed")
                deviceAllowed = true
                skipCurrentCommand()
            }
            else -> skipCurrentCommand()
        }
    }

    private fun getDeviceFilesInfo(
        files: List<PalVerifyCommand.File>,
        driver: PoiDeviceDriver,
    ) {
        // The set merges duplicate filenames into one entry.
        val filenames = files.map { it.filename }.toSet()
        driver.getPoiDeviceFiles(PoiDeviceFilesRequest(filenames))
    }

    private fun readDeviceConfigs(
        settings: List<PalVerifyCommand.Config>,
        driver: PoiDeviceDriver,
    ) {
        // Keys are sent in the order of the verify list, duplicates kept.
        val keys = settings.map { it.setting }
        driver.readConfig(ConfigReadRequest(keys))
    }

    private fun configDevice(
        command: PalCommand.Config,
        driver: PoiDeviceDriver,
    ) {
        driver.config(ConfigWriteRequest(command.key, command.inputValue))
    }

    private fun writeFileToDevice(
        command: PalCommand.FileWrite,
        driver: PoiDeviceDriver,
    ) {
        // The source stream is handed to the driver still open, together with its size; the map
        // carries the firmware flag and the target name with the request.
        driver.writeFile(
            FileWriteRequest(
                command.targetFileName,
                command.sourceFile.getInputStream(),
                command.sourceFile.fileSize,
                hashMapOf(
                    "isfirmware" to command.isFirmware,
                    "filename" to command.targetFileName,
                ),
            ),
        )
    }

    private fun writePackageToDevice(
        command: PalCommand.WriteEmvConfigs,
        driver: PoiDeviceDriver,
    ) {
        // Both files are read whole into strings, using Kotlin's default UTF-8 for bufferedReader,
        // before the single setEmvConfigs call.
        val contactEmv = command.contactEmv.getInputStream().bufferedReader().readText()
        val clessEmv = command.clessEmv.getInputStream().bufferedReader().readText()
        driver.setEmvConfigs(contactEmv, clessEmv)
    }

    /**
     * Only REBOOT and CYCLEOFFLINE do anything, and every other level, NONE included, is ignored.
     * For REBOOT the callbacks are told of the reboot before rebootDevice is called.
     */
    private fun apply(
        activationLevel: PalCommandActivationMethod,
        state: PalEngineState,
        logger: Logger,
        callbacks: PalEngineCallbacks,
    ) {
        when (activationLevel) {
            PalCommandActivationMethod.REBOOT -> {
                logger.i("PAL activation requires reboot")
                callbacks.notifyOfPendingReboot(state)
                state.driver.rebootDevice()
            }
            PalCommandActivationMethod.CYCLEOFFLINE -> {
                logger.i("PAL activation cycling offline")
                state.driver.closeLane()
            }
            else -> {
                // Do nothing
            }
        }
    }
}
