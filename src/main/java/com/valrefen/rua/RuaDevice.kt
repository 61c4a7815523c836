/*
 * Wraps a reader Device, with its config, context and logger, as a PoiDevice. Properties are built
 * once from the device, the feature set is shared by all instances, and each driver request
 * returns a new driver.
 */
package com.valrefen.rua

import android.content.Context
import com.valrefen.logger.Logger
import com.valrefen.poilib.PoiDevice
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.properties.PoiDeviceFeatures
import com.valrefen.poilib.properties.PoiDeviceProperties
import com.valnetia.roamreaderunifiedapi.data.Device

class RuaDevice internal constructor(
    val device: Device,
    val config: RuaConfig,
    val context: Context,
    val logger: Logger
) : PoiDevice {
    companion object {
        private val FEATURES = RuaDeviceFeatures()
    }

    override fun getProperties(): PoiDeviceProperties = props

    override fun getFeatures(): PoiDeviceFeatures = FEATURES

    /**
     * Each call creates a new driver, which gets the application context rather than the context
     * passed in.
     */
    override fun getDeviceDriver(): PoiDeviceDriver = RuaDeviceDriver(
        config,
        this,
        logger,
        context.applicationContext
    )

    /**
     * Built once when the device is created and returned by every getProperties call.
     */
    val props = RuaDeviceProperties(device)
}
