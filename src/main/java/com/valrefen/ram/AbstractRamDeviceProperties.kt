package com.valrefen.ram

import com.valrefen.poilib.properties.PoiDeviceProperties
import com.valrefen.poilib.util.ImmutableByteBuffer

/**
 * Abstract implementation of PoiDeviceProperties API for reporting RAM-specific
 * device properties.
 */
abstract class AbstractRamDeviceProperties : PoiDeviceProperties {

    /**
     * RamUnitData instance storing RAM-specific device data which can be
     * obtained as extra device data by clients.
     */
    protected var unitData = RamUnitData()

    /**
     * Adds RAM Device Capabilities submessages to RamUnitData.
     *
     * @param messagePayload The submessage payload
     */
    fun addRamDeviceCapabilities(messagePayload: ImmutableByteBuffer) {
        // Both add methods write into the same unitData instance, which getExtraDeviceData returns
        // directly. Callers therefore see later updates.
        unitData.setDeviceCapabilities(messagePayload)
    }

    /**
     * Adds RAM Version Information submessages to RamUnitData.
     *
     * @param messagePayload The submessage payload
     */
    fun addRamDeviceVersion(messagePayload: ImmutableByteBuffer) {
        unitData.setRamDeviceVersion(messagePayload)
    }

    override fun getFirmwareVersion(): String {
        // When the package release has not been received yet, this returns an empty string rather
        // than null.
        return unitData.retailPinpadPackageRelease ?: ""
    }

    override fun getSerialNumber(): String {
        // The two serial numbers are deliberately swapped: getSerialNumber reports serialNumber2
        // and getSerialNumber2 reports serialNumber. Keep this mapping unless callers change too.
        return unitData.serialNumber2 ?: ""
    }

    override fun getSerialNumber2(): String {
        return unitData.serialNumber ?: ""
    }

    override fun getExtraDeviceData(): RamUnitData = unitData

    override fun getExtraDeviceDataClass(): Class<*> = RamUnitData::class.java

    override fun getDefaultLabel(keyIndex: Int): String = ""

    override fun getAdditionalConfigurations() = null

    override fun getDriver(): String = "RAM"

    override fun getDriverVersion(): String = "1.25.0"
}
