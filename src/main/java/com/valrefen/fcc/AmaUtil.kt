/*
 * Packs diagnostic files and device metadata for reporting. A set of middleware log flags decides
 * which files go into a list: the zipped application logs, config files found by exact name
 * anywhere under filesDir, and a PAL history dump written to the cache dir. That list is then
 * zipped into middleware.zip in the cache dir. Top-level helpers turn the driver's device
 * properties into a device id and key/value attributes, fold PAL manifest results into one event
 * per package, and zip device files into configs.zip. Both archives are rebuilt at fixed cache
 * paths on each call.
 */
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
import android.os.Build
import com.valrefen.fcc.pal.engine.PalManifestResult
import com.valrefen.network.ama.models.EcosystemEvent
import com.valrefen.network.ama.models.KeyValue
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.file.PoiDeviceFilesData
import com.valrefen.poilib.properties.PoiDeviceProperties
import com.valrefen.poilib.usb.UsbPoiDeviceProperties
import java.io.ByteArrayInputStream
import java.util.Locale

class AmaUtil {
    companion object {

        /**
         * Matched against a file's name only, never its path, so a match is picked up in any
         * subdirectory.
         */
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
            // listFiles() can itself return null, for example when the path exists but is not a
            // directory, so null covers that case too.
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
         * Walks the tree depth first, in listing order, and appends every matching file, so
         * equally named files in different folders are all added.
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
            // Reuses one name in the cache dir, so each call overwrites the previous dump;
            // toByteArray() encodes as UTF-8.
            val file = File(context.cacheDir, name)
            FileOutputStream(file).use { fos ->
                fos.write(fileContents.toByteArray())
            }
            files.add(file)
        }

        fun List<File>.zipMiddlewareFiles(context: Context, logger: Logger): File {
            // Each call replaces the previous archive at the same cache path.
            val zipFile = File(context.cacheDir, MIDDLEWARE_FILES)
            if (zipFile.exists()) { zipFile.delete() }

            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { output ->
                this.forEach {
                    // The try wraps each file on its own, so an unreadable file, or a second entry
                    // with the same name, is logged and skipped while the rest are still archived.
                    // Errors opening the archive itself propagate.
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

            return zipFile
        }

        /**
         * Can return an exception on the CommandExecutionData object if a failure occurred
         */
        @JvmStatic
        fun handleMiddlewareLogFlags(context: Context, fccKernel: FccKernel, logFlags: Set<MiddlewareLogFlags>?, logger: Logger): CommandExecutionData {
            val logFiles = mutableListOf<File>()

            // A null flag set adds nothing and ends in the FAILURE branch below.
            logFlags?.forEach { logFlag ->
                when (logFlag) {
                    APPLICATION_LOGS -> {
                        // When zipLogFiles returns null, there are simply no application logs to
                        // add.
                        val zippedLogFiles = LogUtil.zipLogFiles(context)
                        if (zippedLogFiles != null) {
                            logFiles.add(zippedLogFiles)
                        }
                    }
                    APPLICATION_CONFIG_FILES -> serializePossibleConfigs(context, logFiles)
                    PAL_DATABASE -> writeToFile(context, fccKernel.getPalHistory().fileContents(), "PalHistory.config", logFiles)
                    PAL_CONFIG_INFO, SYSTEM_EVENT_LOGS, ALL_LOG_FILES -> logger.i("$logFlag not applicable")
                    DEFAULT -> logger.i("Default behavior")
                }
            }

            // Example: flags {PAL_CONFIG_INFO} only log a message and leave logFiles empty, so the
            // result is FAILURE carrying a FileNotFoundException rather than a thrown error.
            return if (logFiles.isNotEmpty()) {
                CommandExecutionData(CommandTerminalStatus.SUCCESS, logFiles.zipMiddlewareFiles(context, logger))
            } else {
                logger.i("No logs available!")
                CommandExecutionData(CommandTerminalStatus.FAILURE, error = FileNotFoundException("No logs available!"))
            }
        }
    }
}

/**
 * These paths start with "/" but are used as the child argument of File(parent, child), so they
 * resolve inside the given parent directory.
 */
const val AMA_PAL_PATH = "/ama-pal/"
const val CONFIG_FILE = "/configs.zip"
const val MIDDLEWARE_FILES = "/middleware.zip"

val CONFIG_WILDCARDS = listOf("^.*\\.xml$", "^.*\\.ini$")
/**
 * Each negative-lookahead pattern matches every name that does not end in one extension, so each
 * entry excludes a single extension.
 */
val NON_CONFIG_WILDCARDS = listOf("^(?!.*[.].xml\$).*\$", "^(?!.*[.].ini\$).*\$")
val IMAGE_WILDCARDS = listOf("^.*\\.png$", "^.*\\.jpg$", "^.*\\.gif$")
val OTHER_WILDCARDS = listOf(
    "^(?!.*[.].xml\$).*\$",
    "^(?!.*[.].ini\$).*\$",
    "^(?!.*[.].png\$).*\$",
    "^(?!.*[.].jpg\$).*\$",
    "^(?!.*[.].gif\$).*\$"
)

val AMA_APPLICATION_ATTR = listOf(
    KeyValue("ApplicationVersion", "1.28.0"),
    KeyValue("PALFolder", AMA_PAL_PATH)
)

/**
 * Build.TIME is the build timestamp in milliseconds; OSVersion and NETVersion both report the SDK
 * level.
 */
val AMA_MACHINE_ATTR = listOf(
    KeyValue("MachineName", "${Build.MANUFACTURER} ${Build.MODEL} ${Build.TIME}"),
    KeyValue("ManufactureDate", Build.TIME.toString()),
    KeyValue("ManufacturerName", "${Build.MANUFACTURER} ${Build.MODEL}"),
    KeyValue("NetBIOSName", "${Build.MANUFACTURER} ${Build.MODEL} ${Build.TIME}"),
    KeyValue("OSVersion", Build.VERSION.SDK_INT.toString()),
    KeyValue("NETVersion", Build.VERSION.SDK_INT.toString())
)

/**
 * Builds the device id as "<firmware type code>:<serial number>", or returns null
 * when the driver, product name or serial number is missing.
 */
fun getAmaDeviceId(driver: PoiDeviceDriver?): String? {
    // Example: driver "abc", product "P1" and serial "123" give "<server name of abc,
    // lowercased>-P1:123".
    driver?.underlyingDevice?.properties?.let {
        if (!it.driver.isNullOrEmpty() && !it.productName.isNullOrEmpty() && !it.serialNumber.isNullOrEmpty()) {
            return String.format("%s:%s", getFirmwareTypeCode(it), it.serialNumber)
        }
    }
    return null
}

/**
 * Locale.ROOT keeps the lowercasing independent of the device locale.
 */
private fun getFirmwareTypeCode(properties: PoiDeviceProperties): String {
    return String.format(
        "%s-%s",
        DriverMap.getDriverNameForServer(properties.driver).toLowerCase(Locale.ROOT),
        properties.productName
    )
}

/**
 * Returns null when the driver is null, when it has no properties, or when reading them throws.
 */
fun getMachineData(driver: PoiDeviceDriver?, logger: Logger): List<KeyValue>? {
    if (driver != null) {
        try {
            driver.underlyingDevice?.properties?.let {
                return ArrayList<KeyValue>().apply {
                    // Only values that are present are reported
                    fun addIfPresent(key: String, value: String?) {
                        if (value != null) {
                            add(KeyValue(key, value))
                        }
                    }

                    addIfPresent("AppManufacturer", it.manufacturerName)
                    addIfPresent("AppName", it.productName)
                    addIfPresent("AppProduct", it.productName)
                    addIfPresent("AppSerialNumber", it.serialNumber)
                    addIfPresent("AppSerialNumber2", it.serialNumber2)
                    addIfPresent("AppVersion", it.driverVersion)
                    addIfPresent("DevicePath", it.name)
                    addIfPresent("Driver", DriverMap.getDriverNameForServer(it.driver))
                    addIfPresent("FirmwareTypeCode", getFirmwareTypeCode(it))
                    addIfPresent("FirmwareVersion", it.firmwareVersion)
                    addIfPresent("Transport", it.connectionType.name)
                    // Extra configurations are appended after the fixed keys, so a configuration
                    // name equal to a fixed key appears twice.
                    it.additionalConfigurations?.forEach { conf ->
                        addIfPresent(conf.name, conf.value)
                    }
                    // The smart cast exposes pid and vid only for USB-connected devices.
                    if (it is UsbPoiDeviceProperties) {
                        addIfPresent("UsbPid", it.pid)
                        addIfPresent("UsbVid", it.vid)
                    }
                }
            }
        } catch (e: Exception) {
            logger.e("Error", e)
        }
    }
    return null
}

fun List<PalManifestResult>.toAmaEvents(responseText: String?): List<PalAmaResult> {
    // Results are grouped by PalPackage as a HashMap key, so grouping follows PalPackage equality.
    val map = HashMap<PalPackage, PalErrorData>()
    for (result in this) {
        val pp = toPalPackage(result)
        val data = map[pp]
        if (data != null) {
            result.validateErrors?.let { data.addValidationError(it) }
            result.exception?.message?.let { data.addResponseText(it) }
        } else {
            map[pp] = PalErrorData().apply {
                // The shared responseText is added once per package, when its entry is first
                // created; later results for that package add only their own errors and exception
                // messages.
                addResponseText(responseText)
                result.validateErrors?.let { addValidationError(it) }
                result.exception?.message?.let { addResponseText(it) }
            }
        }
    }
    val list = ArrayList<PalAmaResult>()
    // HashMap iteration means the returned list has no defined order.
    for ((palPackage, errorData) in map.toList()) {
        val errors = errorData.validationErrors
        val text = errorData.responseText
        // Validation errors take precedence. Example: one package with a validation error and an
        // exception message becomes PalValidationFailure, while a package with only response text
        // becomes PalPackageFailure.
        val event = when {
            errors.isNotEmpty() -> EcosystemEvent.PalValidationFailure
            text.isNotEmpty() -> EcosystemEvent.PalPackageFailure
            else -> EcosystemEvent.PalPackageSuccess
        }
        list.add(PalAmaResult(event, palPackage, text, errors))
    }
    return list
}

private fun toPalPackage(result: PalManifestResult): PalPackage {
    // Missing values map to empty strings, so results lacking a package name or hash still group
    // together under one key.
    return PalPackage(
        result.packageName ?: "",
        result.manifestHash ?: "",
        result.manifestName,
        result.manifestVariant ?: "",
        result.manifestVersion
    )
}

fun PoiDeviceFilesData.zipDeviceFiles(context: Context, logger: Logger): File {
    // Each call replaces the previous configs.zip in the cache dir.
    val file = File(context.cacheDir, CONFIG_FILE)
    if (file.exists()) {
        file.delete()
    }
    ZipOutputStream(BufferedOutputStream(FileOutputStream(file))).use { zip ->
        deviceConfiguration?.let { config ->
            BufferedInputStream(ByteArrayInputStream(config.toJson().toByteArray())).use { input ->
                zip.putNextEntry(ZipEntry("/manifest.json"))
                // The device configuration is written first as a JSON "/manifest.json" entry, but
                // only when deviceConfiguration is non-null.
                input.copyTo(zip, 1024)
                zip.closeEntry()
            }
        }
        files.forEach { poiDeviceFile ->
            try {
                // The == true comparison skips files whose contents are null or empty, so no empty
                // entries are created.
                if (poiDeviceFile.contents?.isNotEmpty() == true) {
                    BufferedInputStream(ByteArrayInputStream(poiDeviceFile.contents)).use { input ->
                        zip.putNextEntry(ZipEntry(poiDeviceFile.filename))
                        input.copyTo(zip, 1024)
                        zip.closeEntry()
                    }
                }
            } catch (e: Exception) {
                // A failure on one file is logged and the remaining files are still written.
                logger.e("Error adding file to $CONFIG_FILE: ${poiDeviceFile.filename}", e)
            }
        }
    }
    return file
}
