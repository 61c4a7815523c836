/*
 * Reports identity details of a USB RAM device. Most values are read live from the UsbDevice
 * descriptors, the product identifier comes from the inherited unitData, and the connection type
 * is fixed to USB.
 */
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

    /**
     * Gives the same value as getManufacturerName(), the manufacturer string from the device
     * descriptor, which may be null.
     */
    override fun getManufacturer(): String? = manufacturerName

    override fun getName(): String = device.deviceName
    /**
     * Comes from the inherited unitData, not from the USB descriptor.
     */
    override fun getProduct(): String? = unitData.hardwareIdentifier
    override fun getConnectionType(): PoiDeviceConnectionType = PoiDeviceConnectionType.USB
    /**
     * Ids are returned as decimal strings, so a vendorId of 1234 gives "1234", not a hex form.
     */
    override fun getVid(): String? = device.vendorId.toString()
    override fun getPid(): String? = device.productId.toString()
    override fun getProductName(): String? = device.productName
    override fun getManufacturerName(): String? = device.manufacturerName
    /**
     * The revision reported here is the device's serial number string.
     */
    override fun getRev(): String? = device.serialNumber
    override fun getAdditionalConfigurations() = null

}
