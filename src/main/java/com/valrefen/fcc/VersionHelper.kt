/*
 * Builds the client library and environment strings sent with FreeWay transaction requests. The
 * constructor joins the fixed version/name pairs and the POI device driver's pair into capped name
 * and version strings once. updateRequest then copies these, the FCC pair and a model-plus-SDK
 * string into the request's client metadata, creating that metadata when it is absent.
 */
package com.valrefen.fcc

import android.os.Build
import com.valrefen.logger.Logger
import com.valrefen.network.freeway.TransactionRequest
import com.valrefen.network.freeway.models.ClientMetaData
import com.valrefen.poilib.PoiDevice

/**
 * Helper class to abstract away version + library information.
 * This class is "opinionated" and will limit version info to 50 characters each, with 49 chars for environment data
 */
internal class VersionHelper(poiDevice: PoiDevice, private val logger: Logger) {

    val libraryInfo: ClientLibraryInfo
    init {
        val props = poiDevice.properties
        val driver = props.driverVersion to props.driver

        // Each pair holds the version first and the name second, and the driver pair comes last.
        // The fixed entries take 28 characters of the version string, which leaves 22 for the
        // driver version under the 50-character limit.
        val libVersions = listOf(FCC, POI, FREEWAY, SAF, driver)
        val appVersion = libVersions.joinToString(";") { it.first }
        val appName = libVersions.joinToString(";") { it.second }
        val libInfo = libVersions.joinToString(";") { it.second + ":" + it.first }

        logger.i("LibInfo: $libInfo")

        if (appName.length > MAX_LIB_INFO_LENGTH || appVersion.length > MAX_LIB_INFO_LENGTH) {
            logger.w("Library version/name information is too long to send properly to FreeWay!")
        }
        // Over-long values are still cut to 50 characters with take, so the warning above is the
        // only sign that driver text was lost.
        libraryInfo = ClientLibraryInfo(appName.take(MAX_LIB_INFO_LENGTH), appVersion.take(MAX_LIB_INFO_LENGTH))
    }

    fun updateRequest(req: TransactionRequest, poiDeviceIdentifier: String?) {
        if (req.clientMetaData == null ) {
            req.clientMetaData = ClientMetaData()
        }
        req.clientMetaData.library = libraryInfo.name
        req.clientMetaData.libraryVersion = libraryInfo.version
        // The application fields carry only the FCC pair, not the joined list.
        req.clientMetaData.applicationName = FCC.second
        req.clientMetaData.applicationVersion = FCC.first
        req.clientMetaData.environment = truncateEnvironmentData()
        @Suppress("DEPRECATION")
        req.clientMetaData.poiDeviceIdentifier = poiDeviceIdentifier
    }

    fun truncateEnvironmentData(model: String = Build.MODEL): String {
        val soundBytesInUse = "Android: ${Build.VERSION.SDK_INT}"
        // For SDK 33 the suffix "Android: 33" is 11 characters, which leaves 38. A longer model is
        // cut to 38, and with the joining space the result is 50 characters.
        val bytesRemainingForModel = MAX_ENV_LENGTH - soundBytesInUse.length

        return if (model.length > bytesRemainingForModel) {
            val sound = model.substring(0, bytesRemainingForModel).let {
                logger.i("\"$model is too long, shortening to $it")
                it
            }
            "$sound $soundBytesInUse"
        } else {
            "$model $soundBytesInUse"
        }
    }


    class ClientLibraryInfo(val name: String, val version: String)
    companion object {
        private val FCC = "1.28.0" to "AFCC"
        private val POI = "1.29.0" to "POI"
        @JvmStatic
        val FREEWAY = "2.24.0" to "FRY"
        private val SAF = "1.15.0" to "SAF"
    }
}
