/*
 * Holds version details reported by a card reader and parses them from a JSON object. parse walks
 * the object once with Android's JsonReader. It stores each recognised key in a local variable,
 * consumes explicit nulls, and skips unknown keys along with their values. Nested version objects
 * and lists are read through VersionData. The finished instance keeps the raw JSON text, which
 * toString returns.
 */
package com.valrefen.rua.data

import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException

/**
 * Class to hold version information for the device reader.
 */
data class ReaderVersionInfo(
        val bluetooth_mac_address: String?,
        val boot_file_version: VersionData?,
        val control_file_version: VersionData?,
        val emv_kernel_version: String?,
        val font_file_version: String?,
        val hardware_type: String?,
        val key_version: String?,
        val parameter_file_version: List<VersionData>?,
        val ped_version: String?,
        val product_serial_number: String?,
        val user_file_version: List<VersionData>?
) {

    /**
     * Declared in the body, so it is left out of the generated equals, hashCode and copy. Two
     * instances parsed from differently formatted text still compare equal, and a copy starts with
     * json null.
     */
    var json: String? = null

    /**
     * Returns the original JSON rather than the generated field listing, or an empty string for
     * instances not created by parse.
     */
    override fun toString(): String {
        return json ?: ""
    }

    companion object {

        /**
         * A malformed document or an unexpected token kind makes JsonReader throw; keys absent
         * from the JSON leave their properties null.
         */
        @Throws(IOException::class)
        fun parse(json: String): ReaderVersionInfo {
            // byteInputStream encodes the string as UTF-8 and reader decodes it the same way,
            // giving JsonReader a character stream.
            val reader = json.byteInputStream().reader()
            var emvKernelVersion: String? = null
            var parameterFileVersion: List<VersionData>? = null
            var productSerialNumber: String? = null
            var fileVersion: List<VersionData>? = null
            var bootFileVersion: VersionData? = null
            var controlFileVersion: VersionData? = null
            var keyVersion: String? = null
            var hardwareType: String? = null
            var bluetoothMacAddress: String? = null
            var fontFileVersion: String? = null
            var pedVersion: String? = null

            // use closes the reader even when parsing throws.
            JsonReader(reader).use { rdr ->
                rdr.beginObject()
                // One pass per key; if a key appears twice, the later value overwrites the earlier
                // one.
                while (rdr.hasNext()) {
                    when (rdr.nextName()) {
                        // Each branch checks for a JSON null first: nextNull consumes it so the
                        // loop can move on, whereas nextString on a null would throw.
                        Keys.bluetooth_mac_address.name -> bluetoothMacAddress = if (rdr.peek() != JsonToken.NULL) {
                            rdr.nextString()
                        } else {
                            rdr.nextNull()
                            null
                        }
                        // Object-valued keys are handed to VersionData, which has to leave the
                        // reader just past the nested value for the loop to continue.
                        Keys.boot_file_version.name -> bootFileVersion = if (rdr.peek() != JsonToken.NULL) {
                            VersionData.readVersionData(rdr)
                        } else {
                            rdr.nextNull()
                            null
                        }
                        Keys.control_file_version.name -> controlFileVersion = if (rdr.peek() != JsonToken.NULL) {
                            VersionData.readVersionData(rdr)
                        } else {
                            rdr.nextNull()
                            null
                        }
                        Keys.emv_kernel_version.name -> emvKernelVersion = if (rdr.peek() != JsonToken.NULL) {
                            rdr.nextString()
                        } else {
                            rdr.nextNull()
                            null
                        }
                        Keys.font_file_version.name -> fontFileVersion = if (rdr.peek() != JsonToken.NULL) {
                            rdr.nextString()
                        } else {
                            rdr.nextNull()
                            null
                        }
                        Keys.hardware_type.name -> hardwareType = if (rdr.peek() != JsonToken.NULL) {
                            rdr.nextString()
                        } else {
                            rdr.nextNull()
                            null
                        }
                        Keys.key_version.name -> keyVersion = if (rdr.peek() != JsonToken.NULL) {
                            rdr.nextString()
                        } else {
                            rdr.nextNull()
                            null
                        }
                        // Array-valued keys go through readVersionDataList in the same way.
                        Keys.parameter_file_version.name -> parameterFileVersion = if (rdr.peek() != JsonToken.NULL) {
                            VersionData.readVersionDataList(rdr)
                        } else {
                            rdr.nextNull()
                            null
                        }
                        Keys.ped_version.name -> pedVersion = if (rdr.peek() != JsonToken.NULL) {
                            rdr.nextString()
                        } else {
                            rdr.nextNull()
                            null
                        }
                        Keys.product_serial_number.name -> productSerialNumber = if (rdr.peek() != JsonToken.NULL) {
                            rdr.nextString()
                        } else {
                            rdr.nextNull()
                            null
                        }
                        Keys.user_file_version.name -> fileVersion = if (rdr.peek() != JsonToken.NULL) {
                            VersionData.readVersionDataList(rdr)
                        } else {
                            rdr.nextNull()
                            null
                        }
                        else -> rdr.skipValue()
                    }
                }
                // Consumes the closing brace; only the top-level object is read.
                rdr.endObject()
            }
            // Arguments are positional, so their order must match the constructor; fileVersion,
            // read from user_file_version, fills the last slot.
            return ReaderVersionInfo(
                    bluetoothMacAddress,
                    bootFileVersion,
                    controlFileVersion,
                    emvKernelVersion,
                    fontFileVersion,
                    hardwareType,
                    keyVersion,
                    parameterFileVersion,
                    pedVersion,
                    productSerialNumber,
                    fileVersion)
                    .also { it.json = json }
        }

        /**
         * Matching uses each constant's name, so a constant must be spelled exactly like its JSON
         * key; renaming one sends that key to skipValue.
         */
        private enum class Keys {
            bluetooth_mac_address,
            boot_file_version,
            control_file_version,
            emv_kernel_version,
            font_file_version,
            hardware_type,
            key_version,
            parameter_file_version,
            ped_version,
            product_serial_number,
            user_file_version
        }
    }
}
