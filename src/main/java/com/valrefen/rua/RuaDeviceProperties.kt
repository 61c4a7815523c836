/*
 * Describes a connected RUA reader to the POS layer. The name and connection type are taken once
 * from the Device at construction. Serial numbers, firmware version and product name are read on
 * each call from capabilities and version data that are attached later, so those getters return
 * null until then.
 */
package com.valrefen.rua

import com.valrefen.poilib.properties.PoiDeviceConnectionType
import com.valrefen.poilib.properties.PoiDeviceProperties
import com.valrefen.rua.data.DeviceTerminalCapabilities
import com.valrefen.rua.data.ReaderVersionInfo
import com.valrefen.rua.data.RuaBatteryInfo
import com.valrefen.rua.data.RuaDeviceExtraInfo
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType
import com.valnetia.roamreaderunifiedapi.data.Device

class RuaDeviceProperties(device: Device) : PoiDeviceProperties {
    private val name: String = device.toString()

    override fun getName(): String = name
    /**
     * Usb, AudioJack and Bluetooth map one to one; a null or any other connection type becomes
     * UNKNOWN.
     */
    private val connectionType: PoiDeviceConnectionType = when (device.connectionType?.let { it }) {
        CommunicationType.Usb -> PoiDeviceConnectionType.USB
        CommunicationType.AudioJack -> PoiDeviceConnectionType.AUDIO_JACK
        CommunicationType.Bluetooth -> PoiDeviceConnectionType.BLUETOOTH
        else -> PoiDeviceConnectionType.UNKNOWN
    }

    override fun getConnectionType(): PoiDeviceConnectionType = connectionType

    internal var capabilities: DeviceTerminalCapabilities? = null
    /**
     * Starts with no version or battery info. The attach methods mutate this one object, so a
     * reference from getExtraDeviceData sees later updates.
     */
    private var extraInfo = RuaDeviceExtraInfo(null, null)

    /**
     * Uses the first user file version entry: the last two characters of its version, a dot, then
     * verflag. For example, version "0145" with verflag 2 gives "45.2".
     */
    override fun getFirmwareVersion(): String? = extraInfo.readerVersionInfo?.user_file_version?.get(0)?.let{ "${it.version?.takeLast(2)}.${it.verflag}" }

    /**
     * Keeps the hardware type up to its first space, so "AB12 BT" becomes "AB12"; a value with no
     * space is returned whole.
     */
    override fun getProductName(): String? = extraInfo.readerVersionInfo?.hardware_type?.let{ if (it.contains(' ')) it.substring(0, it.indexOf(" ")) else it }

    /**
     * The two serial numbers come from different sources: capabilities gives this one, and the
     * version info's product serial gives getSerialNumber2.
     */
    override fun getSerialNumber(): String? = capabilities?.serialNumber

    override fun getSerialNumber2(): String? = extraInfo.readerVersionInfo?.product_serial_number

    override fun getExtraDeviceData(): Any = extraInfo

    override fun getExtraDeviceDataClass(): Class<*> = RuaDeviceExtraInfo::class.java

    override fun getDefaultLabel(index: Int) = ""

    override fun getManufacturerName(): String = "Ingenico"

    override fun getDriverVersion(): String = "1.20.0"

    override fun getDriver(): String = "RUA"

    override fun getAdditionalConfigurations(): Nothing? = null

    internal fun attachDeviceData(info: ReaderVersionInfo?) {
        extraInfo.readerVersionInfo = info
    }

    internal fun attachBatteryInfo(batteryInfo: RuaBatteryInfo) {
        extraInfo.batteryInfo = batteryInfo
    }
}
