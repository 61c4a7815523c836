/*
 * Describes a RAM reader reached over IP. Host, port and heartbeat delay are fixed at
 * construction, while the product name is read from the unit data's hardware identifier, so it
 * reflects whatever the reader reported.
 */
package com.valrefen.ram.ip

import com.valrefen.poilib.ip.IpDeviceProperties
import com.valrefen.poilib.properties.PoiDeviceConnectionType
import com.valrefen.ram.AbstractRamDeviceProperties

/**
 * Properties of a RAM reader reached over IP: its host and port.
 */
class IpRamDeviceProperties @JvmOverloads constructor(
    private val host: String,
    private val port: String,
    private val heartbeatDelayMillis: Int = HEARTBEAT_DELAY_DEFAULT,
) : AbstractRamDeviceProperties(), IpDeviceProperties {

    /**
     * For example, host "pinpad" and port "9001" give the name "pinpad:9001".
     */
    override fun getName(): String = "$host:$port"

    override fun getConnectionType(): PoiDeviceConnectionType = PoiDeviceConnectionType.IP

    override fun getHost(): String = host

    override fun getPort(): String = port

    override fun getHeartbeatDelayMillis(): Int = heartbeatDelayMillis

    override fun getProductName(): String? = unitData.hardwareIdentifier

    override fun getManufacturerName(): String? = null

    companion object {
        private const val HEARTBEAT_DELAY_DEFAULT = 5000
    }
}
