/*
 * Saves an in-progress PAL engine state for each device serial number so a manifest flash can
 * resume after the device reconnects. storePalPendingCommands turns the state into XML and stores
 * it in a private SharedPreferences file, keyed by serial. retrievePalPendingCommands looks up the
 * serial, deletes the entry, reads the XML back and rebuilds an engine state by parsing the
 * manifest zip again. Each entry is used up by one lookup, and every key in the file is a device
 * serial, which the pending count relies on.
 */
package com.valrefen.fcc.pal.engine

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import com.valrefen.fcc.pal.PalManifest
import com.valrefen.fcc.pal.parser.PalManifestParser
import com.valrefen.logger.Logger
import com.valrefen.network.freeway.ScrubbingSerializer
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.SemanticVersion

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementArray
import org.simpleframework.xml.Root

import java.util.UUID

object PendingPalCommands {
    private const val APPLICATION_PAL_DATA = "com.valrefen.fcc.pal"
    private val PalXmlSerializer = ScrubbingSerializer.getInstance()

    /**
     * Count how many manifest flashes are waiting for devices to reconnect.
     * @param context the Android Context for Shared Preference access
     * @return the number of pending manifest flashes awaiting device reconnect
     */
    fun countPendingManifests(context: Context): Int =
        withSharedPref(context) { sharedPrefs ->
            sharedPrefs.all.size
        }

    /**
     * Return true if there is a pending manifest flash for the device serial number provided
     * @param deviceId the device serial number to search
     * @param context the Android Context for Shared Preference access
     */
    fun hasPendingPal(deviceId: String, context: Context) =
        withSharedPref(context) { sharedPrefs ->
            sharedPrefs.contains(deviceId)
        }

    /**
     * Overwrites any entry already stored for the same deviceId, so only the latest state for each
     * device is kept.
     */
    fun storePalPendingCommands(deviceId: String,
                                state: PalEngineState,
                                context: Context,
                                logger: Logger) {
        editSharedPrefs(context) { editor ->
            editor.putString(deviceId, serialize(state))
        }
        logger.d("PAL stored lane listener. ${countPendingManifests(context)} listeners pending.")
    }

    /**
     * Returns null when the driver has no underlying device, properties or serial number, or when
     * nothing is stored for that serial. The stored entry is removed before parsing, so an
     * exception from parseManifestZip leaves no entry to retry with.
     */
    @Throws(Exception::class)
    fun retrievePalPendingCommands(
        driver: PoiDeviceDriver,
        context: Context,
        logger: Logger
    ): PalEngineState? =
        driver.underlyingDevice
            ?.properties
            ?.let { properties ->
                properties.serialNumber
                    ?.let { deviceSerialNumber ->
                        retrievePalSerializableManifest(deviceSerialNumber, context, logger)
                            ?.run {
                                // Shadows the receiver's String manifestUri with the parsed Uri,
                                // which is passed to the parser and to every rebuilt PalManifest.
                                val manifestUri = Uri.parse(manifestUri)
                                val palRequest = PalManifestParser.parseManifestZip(
                                    UUID.fromString(uuid),
                                    driver,
                                    manifestUri,
                                    properties,
                                    context,
                                    logger
                                )

                                // Restores the ids saved with the state, because they are not
                                // among the parser's inputs.
                                palRequest.manifestId = manifestId
                                palRequest.commandId = commandId
                                manifestStatusList.forEach {
                                    val message = it.message
                                    val errorMessage = it.errorMessage
                                    if (message != null && errorMessage != null)
                                        PalUpdateOperationFailedException.build(message, errorMessage)
                                    // Each stored status becomes a PalManifestResult appended in
                                    // saved order, so manifestProgress comes back in the order it
                                    // was stored. All of these results share the one manifest Uri.
                                    val failedManifest = PalManifest(it.manifestName, SemanticVersion.parse(it.manifestVersion), manifestUri, it.manifestHash)
                                    palRequest.manifestProgress += PalManifestResult(failedManifest, it.manifestInstalled)
                                }
                                palRequest
                            }
                    }
            }

    @Throws(Exception::class)
    internal fun retrievePalSerializableManifest(
        deviceId: String,
        context: Context,
        logger: Logger
    ): PalSerializableManifest? =
        withSharedPref(context) { sharedPrefs ->
            sharedPrefs.getString(deviceId, null)?.also {
                // The entry is removed before the XML is read back. Because apply updates the
                // in-memory preferences at once, the logged count already excludes this entry.
                removePendingCommands(deviceId, context, logger)
                logger.d("PAL found lane listener. ${countPendingManifests(context)} listeners pending.")
            }?.run { deserialize(this) }
        }

    private fun removePendingCommands(deviceSerialNumber: String,
                              context: Context,
                              logger: Logger) {
        logger.d("Removing data for $deviceSerialNumber")
        editSharedPrefs(context) { editor ->
            editor.remove(deviceSerialNumber)
        }
    }

    /**
     * Both helpers open the same private preferences file by name, so reads see the writes made
     * through editSharedPrefs.
     */
    private fun <T>withSharedPref(context: Context, function: (SharedPreferences) -> T): T =
        context.getSharedPreferences(APPLICATION_PAL_DATA, Context.MODE_PRIVATE)
            .let(function)

    /**
     * apply commits to memory immediately and writes to disk in the background, so callers do not
     * block on storage.
     */
    private fun editSharedPrefs(context: Context, function: (SharedPreferences.Editor) -> Unit) {
        context.getSharedPreferences(APPLICATION_PAL_DATA, Context.MODE_PRIVATE)
            .edit()
            .also(function)
            .apply()
    }

    @Throws(Exception::class)
    internal fun deserialize(xml: String): PalSerializableManifest =
        PalXmlSerializer.deserialize(PalSerializableManifest::class.java, xml)

    /**
     * The exception on each result is split into its message and errorMessage, both null when
     * there is no exception. map keeps the manifestProgress order.
     */
    internal fun serialize(state: PalEngineState): String {
        val manifest = PalSerializableManifest(
            state.id.toString(),
            state.palProfile.palLocation.toString(),
            state.manifestId,
            state.commandId,
            state.manifestProgress
                .map {
                    PalSerializableManifestStatus(
                        it.manifestName,
                        it.manifestInstalled,
                        it.exception?.message,
                        it.exception?.errorMessage,
                        it.manifestHash,
                        it.manifestVariant,
                        it.manifestVersion)
                }
                .toTypedArray()
        )

        return PalXmlSerializer.serialize(manifest)
    }

    /**
     * Field-level annotations let Simple XML write directly to the backing fields. The status list
     * is optional, so XML without it comes back with the array from the no-arg constructor.
     */
    @Root(name = "ProcessManifest")
    data class PalSerializableManifest(
        @field:Element
        var uuid: String,
        @field:Element
        var manifestUri: String,
        @field:Element
        var manifestId: Int,
        @field:Element
        var commandId: Int,
        @field:ElementArray(name = "manifestStatusList", entry = "ManifestStatus", required = false)
        var manifestStatusList: Array<PalSerializableManifestStatus>
    ) {
        /**
         * Simple XML needs a no-arg constructor to create the instance before filling its fields.
         * The elements present in the XML replace these placeholder values.
         */
        constructor(): this(
            "", "", -1, -1, arrayOf()
        )
    }

    @Root(name = "ManifestStatus")
    data class PalSerializableManifestStatus(
        @field:Element
        var manifestName: String,
        @field:Element
        var manifestInstalled: Boolean,
        @field:Element(required = false)
        var message: String?,
        @field:Element(required = false)
        var errorMessage: String?,
        @field:Element(required = false)
        var manifestHash: String?,
        @field:Element(required = false)
        var manifestVariant: String?,
        @field:Element(required = false)
        var manifestVersion: String?
    ) {
        /**
         * Same no-arg requirement as the manifest. The optional fields stay null when their
         * elements are absent.
         */
        constructor(): this(
            "", false, null, null, null, null, null
        )
    }
}
