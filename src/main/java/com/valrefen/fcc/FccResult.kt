package com.valrefen.fcc

import com.valrefen.fcc.receipt.ReceiptResponseFormatter
import com.valrefen.network.freeway.RequestBundle
import com.valrefen.network.freeway.SecretString
import com.valrefen.network.freeway.TransactionResponse
import com.valrefen.network.freeway.models.NetworkData

class FccResult {
    /**
     * The request to send to the host
     */
    val req: RequestBundle

    /**
     * The response from the host
     */
    val res: TransactionResponse?

    /**
     * A receipt object that can be used to print the receipt formatted information
     */
    val receipt: ReceiptResponseFormatter?

    /**
     * Constructor to create a [FccResult].
     *
     * @param req The request to send to the host.
     * @param res The response from the host. Nullable.
     * @param receipt A receipt object that can be used to print the receipt formatted information. Nullable.
     */
    constructor(
        req: RequestBundle,
        res: TransactionResponse? = null,
        receipt: ReceiptResponseFormatter? = null
    ) {
        this.req = req
        this.res = res
        this.receipt = receipt
        // Runs in the constructor, so every FccResult has its key fields blanked before any caller
        // can read req or res.
        clearNetworkData()
    }

    /**
     * Clears sensitive network data from the request and response.
     */
    private fun clearNetworkData() {
        // Only keys that are already present are replaced with an empty string; absent ones stay
        // null, so null versus present still tells which keys the host sent.
        val mutableResponse: TransactionResponse? = res
        if (mutableResponse != null && mutableResponse.networkData() != null) {
            val networkDataBuilder =
                mutableResponse.networkData().toBuilder()
            if (mutableResponse.networkData().macKey() != null) {
                networkDataBuilder.macKey(SecretString(""))
            }
            if (mutableResponse.networkData().pinKey() != null) {
                networkDataBuilder.pinKey(SecretString(""))
            }
            if (mutableResponse.networkData().fieldKey() != null) {
                networkDataBuilder.fieldKey(SecretString(""))
            }
            if (mutableResponse.networkData().hostControlData() != null) {
                networkDataBuilder.hostControlData(SecretString(""))
            }
            // The rebuilt NetworkData is set back on the response object, so the blanking also
            // shows in any other holder of that same response.
            mutableResponse.setNetworkData(networkDataBuilder.build())
        }
        if (req.request != null && req.request.networkData() != null) {
            val networkDataBuilder =
                req.request.networkData().toBuilder()
            if (req.request.networkData().macKey() != null) {
                networkDataBuilder.macKey(SecretString(""))
            }
            if (req.request.networkData().pinKey() != null) {
                networkDataBuilder.pinKey(SecretString(""))
            }
            if (req.request.networkData().fieldKey() != null) {
                networkDataBuilder.fieldKey(SecretString(""))
            }
            if (req.request.networkData().hostControlData() != null) {
                networkDataBuilder.hostControlData(SecretString(""))
            }
            // This changes the request held by req in place, so the bundle cannot be resent
            // afterwards with its original keys.
            req.request.setNetworkData(
                networkDataBuilder.build()
            )
        }
    }
}
