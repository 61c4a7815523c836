package com.valrefen.ram

import com.valrefen.poilib.util.Hex
import com.valrefen.poilib.util.ImmutableByteBuffer
import java.nio.charset.StandardCharsets

/**
 * The reader's own data, kept as the extra device data of its properties: the capabilities reply (as hex) and the
 * version reply, whose ASCII fields (hardware identifier, package release, serial number, second serial number) are
 * separated by 0x1C.
 */
class RamUnitData {
    var deviceCapabilities: String? = null
        private set
    var hardwareIdentifier: String? = null
        private set
    var retailPinpadPackageRelease: String? = null
        private set
    var serialNumber: String? = null
        private set
    var serialNumber2: String? = null
        private set

    fun setDeviceCapabilities(payload: ImmutableByteBuffer) {
        // Upper case hex, no separator.
        deviceCapabilities = Hex.encode(payload.toArray())
    }

    fun setRamDeviceVersion(payload: ImmutableByteBuffer) {
        // Missing trailing fields give null. Two fields set the hardware identifier and release
        // and leave both serial numbers null.
        val fields = payload.parseAsString(StandardCharsets.US_ASCII).split('\u001C')
        hardwareIdentifier = fields.getOrNull(0)
        retailPinpadPackageRelease = fields.getOrNull(1)
        serialNumber = fields.getOrNull(2)
        serialNumber2 = fields.getOrNull(3)
    }

    override fun toString(): String =
        "RamUnitData(hardware=$hardwareIdentifier, release=$retailPinpadPackageRelease, serial=$serialNumber, serial2=$serialNumber2)"
}
