/*
 * Translates a Freeway TransactionResponse into the POI library's HostResponseData. The single
 * static convert call copies decision and reason code, then derives an authorization status from
 * whether the response was an offline request. It fills processor fields from the first payload
 * present among auth, capture and credit data. Network keys are gathered into a KeyData, and an
 * offline message may finally override the processor message.
 */
package com.valrefen.fcc

import android.text.TextUtils
import com.valrefen.network.freeway.OfflineUtils
import com.valrefen.network.freeway.SecretStringAccessor
import com.valrefen.network.freeway.TransactionResponse
import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.OfflineApprovalRule
import com.valrefen.poilib.chip.ChipTagDeserializer
import com.valrefen.poilib.keys.KeyData
import java.math.BigDecimal
import java.util.Date

class FreewayToHostResponseConverter {
    companion object {
        /**
         * Order matters here: status is computed only after decision and reasonCode are set, and
         * the offline message check runs last so it can replace a message taken from payload data.
         */
        @JvmStatic
        fun convert(response: TransactionResponse, offlineApprovalRule: OfflineApprovalRule): HostResponseData {
            val hostResponseData = HostResponseData()

            hostResponseData.decision = response.decision()
            // reasonCode is kept as its string form, and that string is what determineStatus
            // receives below.
            hostResponseData.reasonCode = response.reasonCode().toString()
            // Stamped with the local time of conversion, not with any time carried in the
            // response.
            hostResponseData.transactionDateTime = Date()
            hostResponseData.status =
                AuthorizationStatus.determineStatus(
                    OfflineUtils.isOfflineRequest(
                        response
                    ), hostResponseData.decision, hostResponseData.reasonCode
                )

            // The branches are exclusive: when auth data is present, capture and credit data are
            // ignored even if they are also set.
            val authResponseData = response.authResponseData()
            if (authResponseData != null) {
                // Null or blank chip data leaves chipData at its default instead of deserializing
                // an empty tag string.
                if (!authResponseData.chipData().isNullOrBlank()) {
                    hostResponseData.chipData = ChipTagDeserializer.deserializeTags(
                        authResponseData.chipData()
                    )
                }

                hostResponseData.processorResponseCode = authResponseData.processorResponseCode()
                hostResponseData.message = authResponseData.processorResponseMessage()
                hostResponseData.approvalCode = authResponseData.authorizationCode()

                val approvedAmountString = authResponseData.amount()
                if (!TextUtils.isEmpty(approvedAmountString)) {
                    // BigDecimal parses the string exactly, so "12.50" becomes 12.50 with scale 2;
                    // a non-numeric string throws NumberFormatException out of convert.
                    hostResponseData.approvedAmount = BigDecimal(approvedAmountString)
                }
            } else if (response.captureResponseData() != null) {
                val captureResponseData = response.captureResponseData()

                hostResponseData.processorResponseCode = captureResponseData.processorResponseCode()
                hostResponseData.message = captureResponseData.processorResponseMessage()

                val approvedAmountString = captureResponseData.amount()
                if (!TextUtils.isEmpty(approvedAmountString)) {
                    hostResponseData.approvedAmount = BigDecimal(approvedAmountString)
                }
            } else if (response.creditResponseData() != null) {
                val creditResponseData = response.creditResponseData()
                if (!creditResponseData.chipData().isNullOrBlank()) {
                    hostResponseData.chipData = ChipTagDeserializer.deserializeTags(
                        creditResponseData.chipData()
                    )
                }

                hostResponseData.approvalCode = creditResponseData.authorizationCode()
                hostResponseData.processorResponseCode = creditResponseData.processorResponseCode()
                hostResponseData.message = creditResponseData.processorResponseMessage()

                val approvedAmountString = creditResponseData.amount()
                if (!TextUtils.isEmpty(approvedAmountString)) {
                    hostResponseData.approvedAmount = BigDecimal(approvedAmountString)
                }
            }

            // Without network data, keyData and hostControlData are left unset on the result.
            if (response.networkData() != null) {
                val keyData = KeyData()

                // The three keys and hostControlData are read through SecretStringAccessor, while
                // mac is taken straight from networkData.
                keyData.macKey = SecretStringAccessor.networkDataMacKey(response.networkData())
                keyData.pinKey = SecretStringAccessor.networkDataPinKey(response.networkData())
                keyData.fieldKey = SecretStringAccessor.networkDataFieldKey(response.networkData())
                keyData.mac = response.networkData().mac()
                hostResponseData.keyData = keyData
                hostResponseData.hostControlData =
                    SecretStringAccessor.networkDataHostControlData(response.networkData())
            }

            val offlineMessage = response.offlineMessage()
            // With no offline message, or one that should be saved offline, the message from the
            // payload data is kept.
            if (offlineMessage != null && !offlineMessage.shouldSaveOffline()) {
                // if we shouldn't save offline, use the message from this response
                hostResponseData.message = offlineMessage.message
            }
            // The caller's rule is attached as given and plays no part in computing status.
            hostResponseData.offlineApprovalRule = offlineApprovalRule

            return hostResponseData
        }
    }
}
