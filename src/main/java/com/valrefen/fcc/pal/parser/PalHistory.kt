/*
 * Keeps a per-device record of which PAL manifest version and variant is installed, stored as
 * tab-separated lines in the PAL_HISTORY config. Each public read or write first parses a source
 * into the in-memory map, either the config file through AtomicConfigFileManager or bytes the
 * caller supplies, and then looks up or updates entries there. File-backed setters write the whole
 * map back and swap it in, while byte-backed setters return the text and write nothing.
 * shouldInstallManifest compares a new manifest against the stored entry to decide whether it
 * should be installed.
 */
package com.valrefen.fcc.pal.parser

import android.content.Context
import com.valrefen.fcc.config.AtomicConfigFileManager
import com.valrefen.fcc.config.FccConfigType
import com.valrefen.fcc.pal.PalManifest
import com.valrefen.logger.Logger
import com.valrefen.poilib.SemanticVersion
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.util.HashMap

/**
 * After parsing a pal package, this record is used to track what versions are installed.
 * This provider helps track which PAL versions are currently installed.
 */
internal class PalHistory(context: Context) {
    private val atomicConfigFileManager = AtomicConfigFileManager(context, "")
    /**
     * Keyed by device id and parsed manifest name. Parsing only adds or overwrites entries and
     * nothing clears the map, so entries loaded by earlier calls on the same instance stay
     * alongside those from the current source.
     */
    private val devicePalHistory = hashMapOf<PalHistoryKey, PalManifestVariantAndVersion>()

    companion object {
        private const val TOKEN_DELIM = "\t"
        private const val END_OF_LINE = "\n"
    }

    fun getCurrentVersionForManifest(deviceId: String, manifestName: String): PalManifestVariantAndVersion? {
        parseFromFile()
        return getVersion(deviceId, manifestName)
    }

    /**
     * Reads from the given bytes instead of the config file, though the map still holds whatever
     * earlier calls loaded.
     */
    fun getCurrentVersionForManifest(sourceBytes: ByteArray, deviceId: String, manifestName: String): PalManifestVariantAndVersion? {
        parseFromBytes(sourceBytes)
        return getVersion(deviceId, manifestName)
    }

    fun getCurrentVersionsForDevice(deviceId: String): HashMap<String, PalManifestVariantAndVersion> {
        parseFromFile()
        return getInstalledVersions(deviceId)
    }

    fun getCurrentVersionsForDevice(sourceBytes: ByteArray, deviceId: String): HashMap<String, PalManifestVariantAndVersion> {
        parseFromBytes(sourceBytes)
        return getInstalledVersions(deviceId)
    }

    fun setCurrentVersionForManifest(deviceId: String, manifestName: String, variant: String?, version: SemanticVersion) {
        parseFromFile()
        add(deviceId, manifestName, variant, version)
        writeToFile()
    }

    /**
     * Same update as the file-backed setter, but nothing is written; the caller gets the
     * serialized map, which includes entries from any earlier parse on this instance.
     */
    fun setCurrentVersionForManifest(sourceBytes: ByteArray, deviceId: String, manifestName: String, variant: String?, version: SemanticVersion): String {
        parseFromBytes(sourceBytes)
        add(deviceId, manifestName, variant, version)
        return fileContents()
    }

    private fun parseFromFile() {
        // A missing config yields an empty array, which parses to no entries.
        val bytes = atomicConfigFileManager.getBytes(FccConfigType.PAL_HISTORY) ?: byteArrayOf()
        parseFromBytes(bytes)
    }

    private fun writeToFile() {
        val fileType = FccConfigType.PAL_HISTORY
        // The full contents go to a temp file first, and swapConfig then puts that file in place
        // of the PAL_HISTORY config.
        val path = atomicConfigFileManager.getTempWriteFile(fileType)
        path.writeText(fileContents())
        atomicConfigFileManager.swapConfig(fileType, path)
    }

    private fun parseFromBytes(bs: ByteArray){
        BufferedReader(InputStreamReader(ByteArrayInputStream(bs))).readLines()
            .forEach {line ->
                val vals = line.split(TOKEN_DELIM.toRegex()).dropLastWhile { it.isEmpty() }
                // Each line holds deviceId, manifest name, version and an optional variant,
                // separated by tabs. Trailing empty tokens are dropped first, so "dev\tM\t1.0.0\t"
                // counts as three tokens with no variant, and lines with fewer than three tokens
                // are ignored.
                if (vals.size >= 3) {
                    try {
                        val deviceId = vals[0]
                        // The name goes through the same parser that lookups and add use, so
                        // stored keys and query keys match.
                        val manifestName = PalManifestHeaderParser.parseManifestName(vals[1])
                        val version = SemanticVersion.parse(vals[2], true)
                        val variant = vals.getOrNull(3)
                        // A later line with the same device and manifest overwrites an earlier
                        // one.
                        devicePalHistory[PalHistoryKey(deviceId, manifestName)] = PalManifestVariantAndVersion(version, variant)
                    } catch (e: Exception) {
                        // Just skip even ambiguous things like invalid semantic versions.
                    }
                }
            }

    }

    private fun getInstalledVersions(deviceId: String): HashMap<String, PalManifestVariantAndVersion> {
        // The caller's id is stripped of tabs and newlines the same way add stores it, so an id
        // like "A\tB" finds entries saved as "AB".
        val storedDeviceId = removeDelimiters(deviceId)
        // The result maps manifest name to version data for this device only, and an unknown
        // device gives an empty map.
        return devicePalHistory.filterKeys { key -> key.deviceId == storedDeviceId }
            .mapKeys { entry -> entry.key.manifestName }
            .toMap(HashMap())
    }

    private fun getVersion(deviceId: String, manifestName: String): PalManifestVariantAndVersion? {
        val storedDeviceId = removeDelimiters(deviceId)
        val parsedManifestName = PalManifestHeaderParser.parseManifestName(manifestName)
        return devicePalHistory[PalHistoryKey(storedDeviceId, parsedManifestName)]
    }

    private fun add(deviceId: String, manifestName: String, variant: String?, version: SemanticVersion) {
        val storedDeviceId = removeDelimiters(deviceId)
        val parsedManifestName = PalManifestHeaderParser.parseManifestName(manifestName)
        devicePalHistory[PalHistoryKey(storedDeviceId, parsedManifestName)] = PalManifestVariantAndVersion(version, variant)
    }

    /**
     * Tabs and newlines would break the line format that fileContents writes, so they are removed
     * from device ids before storing or querying.
     */
    private fun removeDelimiters(str: String): String {
        return str.replace(TOKEN_DELIM, "", true)
            .replace(END_OF_LINE, "", true)
    }

    /**
     * Emits one line per map entry in HashMap iteration order. For example, key ("dev1", "CORE")
     * with a version printing as 1.2.3 and variant "US" becomes "dev1\tCORE\t1.2.3\tUS\n". A null
     * variant leaves out the fourth field, which parseFromBytes reads back as null.
     */
    fun fileContents(): String {
        val sb = StringBuilder()
        devicePalHistory.forEach { (key, info) ->
            val deviceId = key.deviceId
            val manifestName = key.manifestName
            val version = info.version.toString()
            val variant = info.variant
            sb.append(deviceId)
                .append(TOKEN_DELIM)
                .append(manifestName)
                .append(TOKEN_DELIM)
                .append(version)
            if (variant != null) {
                sb.append(TOKEN_DELIM)
                    .append(variant)
            }
            sb.append(END_OF_LINE)
        }
        return sb.toString()
    }

    /**
     * Test if a new PAL package should be installed from history.
     *
     * @param deviceId The deviceId of the PAL package.
     * @param palManifest The new PAL package.
     * @return true if install, otherwise false.
     */
    fun shouldInstallManifest(deviceId: String, palManifest: PalManifest, logger: Logger): Boolean {
        // Loads the stored entry from the config file, then applies the rules of the overload
        // below.
        return shouldInstallManifest(palManifest,
            getCurrentVersionForManifest(deviceId, palManifest.name), logger)
    }

    /**
     * Test if a new PAL package should be installed from the provided information.
     *
     * @param palManifest The new PAL package.
     * @param currentlyInstalled The Version data to test against.
     * @return true if install, otherwise false.
     */
    fun shouldInstallManifest(palManifest: PalManifest, currentlyInstalled: PalManifestVariantAndVersion?, logger: Logger): Boolean {
        // The checks run in order. With no record, it installs. A different variant installs
        // regardless of version. Otherwise only a strictly newer version installs, so an equal or
        // older version returns false.
        when {
            currentlyInstalled == null -> {
                logger.d("PAL manifest ${palManifest.name} not installed.  Installing new.")
                return true
            }
            // This comparison is case-sensitive and null-aware: a stored null variant equals a
            // null new variant, while null against "US" counts as a change.
            !currentlyInstalled.variant.equals(palManifest.variant, false) -> {
                logger.d("PAL manifest ${palManifest.name} installed.  Replacing variant "
                        + "${currentlyInstalled.variant} with ${palManifest.variant}.")
                return true
            }
            currentlyInstalled.version < palManifest.version -> {
                logger.d("PAL manifest ${palManifest.name} installed.  Upgrading "
                        + "${currentlyInstalled.version} to ${palManifest.version}")
                return true
            }

            else -> return false
        }
    }
}
