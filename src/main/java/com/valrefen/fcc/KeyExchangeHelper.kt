/*
 * Runs a host key exchange for a POI device. An admin request carrying host control data is built
 * from an existing request's configuration and sent on the given lane. The outcome goes to the
 * driver's loadKeys: on success the response is first converted with
 * FreewayToHostResponseConverter, and on failure loadKeys receives null.
 */
package com.valrefen.fcc

import com.valrefen.network.freeway.RequestBundle
import com.valrefen.network.freeway.SecretString
import com.valrefen.network.freeway.TransactionRequest
import com.valrefen.network.freeway.builders.AdminRequestBuilder
import com.valrefen.network.freeway.callbacks.DefaultFreewayErrorCallbacks
import com.valrefen.network.freeway.interfaces.FreewayApi
import com.valrefen.network.freeway.models.AdminRequestData
import com.valrefen.network.freeway.models.NetworkData
import com.valrefen.poilib.OfflineApprovalRule
import com.valrefen.poilib.PoiDeviceDriver
import java.util.UUID

internal class KeyExchangeHelper {
    companion object {
        @JvmStatic
        fun sendKeyExchangeRequest(driver: PoiDeviceDriver, lane: FccLaneExecutor, rootRequest: RequestBundle, api: FreewayApi,
            hostControlData: String, offlineApprovalRule: OfflineApprovalRule) {
            // Configuration is copied from rootRequest, and the network data holds only
            // hostControlData wrapped as a SecretString.
            val builder: AdminRequestBuilder = AdminRequestBuilder().copyConfigFromExistingRequestBundle(rootRequest).adminRequest(AdminRequestData()).networkData(NetworkData.builder().hostControlData(SecretString(hostControlData)).build())
            val adminRequest: TransactionRequest = builder.build()

            val id: UUID = UUID.randomUUID()
            // Each exchange gets a fresh UUID for its PosSyncId; res is dereferenced with !! on
            // success, so a successful event must carry a response.
            lane.executeFreewayApiCall(createRequestBundle(adminRequest, builder.url(), id), api, DefaultFreewayErrorCallbacks()) { apiCallCompleteEvent ->
                if (apiCallCompleteEvent.success) {
                    driver.loadKeys(
                        FreewayToHostResponseConverter.convert(
                            apiCallCompleteEvent.res!!, offlineApprovalRule
                        )
                    )
                } else {
                    driver.loadKeys(null)
                }
            }
        }
    }
}
