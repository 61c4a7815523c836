package com.valrefen.ram.usb

import android.annotation.TargetApi
import android.hardware.usb.UsbDevice
import android.os.Build
import com.valrefen.poilib.properties.PoiDeviceConnectionType
import com.valrefen.poilib.usb.UsbPoiDeviceProperties
import com.valrefen.ram.AbstractRamDeviceProperties

class UsbRamDeviceProperties(private val device: UsbDevice) : AbstractRamDeviceProperties(), UsbPoiDeviceProperties {
    private var updatedProduct: String? = null
    private var updatedManufacturer: String? = null
    private var updatedSerial: String? = null

    /**
     * Values stored here are not read by any getter below; the getters always read the live
     * UsbDevice.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun updateProperties(
        serial: String,
        manufacturer: String,
        product: String
    ) {
        updatedSerial = serial
        updatedManufacturer = manufacturer
        updatedProduct = product
    }

    override val manufacturer: String?
        get() = manufacturerName

    override val name: String
        get() = device.deviceName
    /**
     * Comes from the unit data held by the base class, not from the USB descriptor.
     */
    override val product: String?
        get() = unitData.hardwareIdentifier
    override val connectionType: PoiDeviceConnectionType
        get() = PoiDeviceConnectionType.USB
    /**
     * Reported as decimal strings, e.g. a vendor id of 2816 gives "2816".
     */
    override val vid: String?
        get() = device.vendorId.toString()
    override val pid: String?
        get() = device.productId.toString()
    override val productName: String?
        get() = device.productName
    override val manufacturerName: String?
        get() = device.manufacturerName
    /**
     * The revision is filled with the device serial number.
     */
    override val rev: String?
        get() = device.serialNumber
    override val additionalConfigurations: Void?
        get() = null

}
