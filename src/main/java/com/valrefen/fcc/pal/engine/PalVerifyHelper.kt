/*
 * Compares what the device reported against the checks held by the current verify phase, appending
 * each mismatch to state.verifyState.failedChecks. Each validate method casts
 * verifyState.currentState to the Progress phase it handles, so a caller must invoke the method
 * matching the active phase or the cast throws. Every check first goes through
 * shouldSkipVerifyCommand. That method drops checks whose options exclude this device's driver,
 * firmware type or firmware version, logging a warning for each one skipped.
 */
package com.valrefen.fcc.pal.engine

import com.valrefen.fcc.DriverMap
import com.valrefen.logger.Logger
import com.valrefen.network.ama.models.PalValidationError
import com.valrefen.poilib.ConfigReadResult
import com.valrefen.poilib.file.PoiDeviceFilesData

class PalVerifyHelper {
    companion object {
        internal fun validateConfig(configData: ConfigReadResult, state: PalEngineState, logger: Logger) {
            val verifyConfigState = state.verifyState.currentState as PalVerifyState.Progress.Config
            // Only successful reads are indexed, so a setting whose read failed is treated like
            // one never read and is recorded with an empty actual value.
            val configReads = configData.data.filter {  it.isSuccessfulRead }.map { it.key to it.value }.toMap()
            verifyConfigState.configs.forEach { config ->
                if (shouldSkipVerifyCommand(config, state, logger)) {
                    return@forEach
                }
                val value = configReads[config.setting]
                if (value == null) {
                    state.verifyState.failedChecks += PalValidationError.setting(setting = config.setting, expected = config.expected, actual = "")
                } else if (value != config.expected) {
                    state.verifyState.failedChecks += PalValidationError.setting(setting = config.setting, expected = config.expected, actual = value)
                }
            }
        }

        internal fun validateFiles(filesInfo: PoiDeviceFilesData, state: PalEngineState, logger: Logger) {
            val files = state.verifyState.currentState as PalVerifyState.Progress.Files
            // If the device lists the same filename twice, toMap keeps the last hash seen.
            val fileChecksums = filesInfo.files.map { it.filename to it.hash }.toMap()
            files.files.forEach { file ->
                if (shouldSkipVerifyCommand(file, state, logger)) {
                    return@forEach
                }
                val fileChecksum = fileChecksums[file.filename]
                if (fileChecksum == null) {
                    // File mismatches reuse the setting error type, with the filename in the
                    // setting slot and checksums as expected and actual values.
                    state.verifyState.failedChecks += PalValidationError.setting(setting = file.filename, expected = file.checksum, actual = "")
                } else if (fileChecksum != file.checksum) {
                    state.verifyState.failedChecks += PalValidationError.setting(setting = file.filename, expected = file.checksum, actual = fileChecksum)
                }
            }
        }

        internal fun validateVersions(state: PalEngineState, logger: Logger) {
            val versions = state.verifyState.currentState as PalVerifyState.Progress.Version
            // Device firmware versions may carry leading zeros
            val deviceVersion = state.driver.underlyingDevice.properties.firmwareVersion?.trimStart('0')
            versions.versions.forEach { version ->
                if (shouldSkipVerifyCommand(version, state, logger)) {
                    return@forEach
                }
                // Comparison is exact string equality after trimming, with no range or ordering
                // logic.
                if (version.expected != deviceVersion) {
                    state.verifyState.failedChecks += PalValidationError.version(expected = version.expected, actual = deviceVersion ?: "")
                    // This return leaves the whole method, not just the current iteration, so at
                    // most one version failure is recorded even when several version checks
                    // disagree.
                    return
                }
            }
        }

        /**
         * Checks run in the order driver, firmware type, version range, excluded version. The
         * first one that rejects the command logs a warning naming that reason and returns true.
         * The firmware type is the driver name, a hyphen and the product name, so driver name drv
         * and product model give drv-model. Unlike validateVersions, these checks receive the
         * untrimmed firmware version.
         */
        private fun shouldSkipVerifyCommand(command: PalVerifyCommand, state: PalEngineState, logger: Logger): Boolean {
            val deviceVersion = state.driver.underlyingDevice.properties.firmwareVersion
            val deviceDriver = DriverMap.getDriverNameForServer(state.driver.underlyingDevice.properties.driver)
            val deviceType = "$deviceDriver-${state.driver.underlyingDevice.properties.productName}"
            val options = command.commandOptions
            when {
                !options.isValidForDriver(deviceDriver) -> {
                    logger.w("PAL skipping verify command; allowed driver ${options.driver} does not apply to this driver type $deviceDriver: $command")
                    return true
                }
                !options.isValidForFirmwareType(deviceType) -> {
                    logger.w("PAL skipping verify command; allowed firmware ${options.firmwareType} does not apply to this firmware type $deviceType: $command")
                    return true
                }
                !options.isValidForFirmwareVersion(deviceVersion) -> {
                    logger.w("PAL skipping verify command; allowed version range ${options.minVersion} - ${options.maxVersion} does not apply to device version $deviceVersion: $command")
                    return true
                }
                !options.isNotBadFirmwareVersion(deviceVersion) -> {
                    logger.w("PAL skipping verify command; cannot be applied to version ${options.notVer}: $command")
                    return true
                }
                else -> return false
            }
        }
    }
}
