/*
 * Records one order with a remote TSS as a suspend function. It reuses or fetches an access token,
 * opens a transaction, then finishes it with a receipt built from the order's subtotal and
 * tenders. Each step catches its own failure and stores the message in order.response, which skips
 * the later API steps, but the invoice print job is still queued at the end. APIBody holds the
 * state shared across orders: the cached token, which is set on success and cleared on auth
 * failure, and the QR code data of the last finished transaction.
 */
package me.torvilix.epos.connect.fiskaly

import android.util.Log

import com.alibaba.fastjson.JSON

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineScope

import me.torvilix.epos.HardwareManager
import me.torvilix.epos.connect.fiskaly.data.ApiKey
import me.torvilix.epos.connect.fiskaly.data.tx.PayType
import me.torvilix.epos.connect.fiskaly.data.tx.Receipt
import me.torvilix.epos.connect.fiskaly.data.tx.Standard_v1
import me.torvilix.epos.connect.fiskaly.data.tx.TxFinishState
import me.torvilix.epos.connect.fiskaly.data.tx.TxState
import me.torvilix.epos.connect.fiskaly.data.tx.VATType
import me.torvilix.epos.connect.fiskaly.data.tx.request.Schema
import me.torvilix.epos.data.BeeScale
import me.torvilix.epos.data.Order
import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.hardware.printing.PrintMode
import me.torvilix.epos.hardware.printing.ToPrint

// Authenticates if needed, starts and finishes a fiskaly transaction for the order, then queues the invoice print.
internal class FISManagerTxClosure(private val order: Order) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not used in this body.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // A token cached by an earlier order is reused, and authenticate is called only when
            // APIBody.auth is null.
            var authCode = APIBody.auth
            if (authCode == null) {
                try {
                    val x = FISAPIHelper.apiAuthService.authenticate(ApiKey(APIBody.api_key,APIBody.api_secret ))
                    authCode = x.access_token
                    APIBody.auth = authCode
                }catch(e:Exception){
                    // Clearing the cache makes the next order try authentication again.
                    APIBody.auth = null
                    authCode = null
                    order.response = e.message ?: e.toString()
                }
            }
            Log.e("FISKALY", "auth code present ${authCode != null}")
            if (authCode != null) {
                var txId:String? = null
                try {
                    // Each start sends a fresh random UUID as the guid, and the id from the
                    // response is what finishTx later targets.
                    txId = FISAPIHelper.apiService.startTx(
                        TxState("ACTIVE", APIBody.client_id),
                        APIBody.tss_id,
                        UUID.randomUUID().toString()
                    ).get_id()
                }catch(e:Exception){
                    Log.e("FISFIS", "start tx failed ${e}");
                    order.response = e.message ?: e.toString()
                }
                Log.e("FISFIS", "start tx tx id ${txId}");
                // When the start call failed, txId stays null, so finish is never called and
                // order.response keeps the start error.
                if(txId != null) {
                    var schema = Schema()
                    var standard_v1 = Standard_v1()
                    var receipt = Receipt()
                    var vatType = VATType()
                    // The subtotal must be recalculated before it is read, and the whole of it
                    // goes into a single VAT-rate entry.
                    order.calcSubTotal()
                    // Locale.US forces a dot as the decimal separator, so a value of 12.5 from
                    // BeeScale.getValue becomes "12.50".
                    vatType.amount = String.format(Locale.US, "%.2f",BeeScale.getValue(order.subTotal.toDouble(), 2))
                    receipt.amounts_per_vat_rate.add(vatType)
                    Log.e("FISFIS", "tdr ${order.orderTenders.size}")
                    for (tender in order.orderTenders) {
                        Log.e("FISFIS", "${tender.name} ${tender.total}")
                        var payType = PayType()
                        payType.amount = String.format(Locale.US, "%.2f",BeeScale.getValue(tender.total.toDouble(), 2))
                        // The match ignores case, so a tender named "Cash" or "cashback" counts as
                        // CASH and every other name counts as NON_CASH.
                        if (tender.name.uppercase().contains("CASH")) {
                            payType.payment_type = "CASH"
                        } else {
                            payType.payment_type = "NON_CASH"
                        }
                        receipt.amounts_per_payment_type.add(payType)
                    }
                    standard_v1.setReceipt(receipt)
                    schema.setStandard_v1(standard_v1)
                    try {
                        val result = FISAPIHelper.apiService.finishTx(
                            TxFinishState(
                                schema
                            ), APIBody.tss_id, txId
                        )
                        // Each finished transaction overwrites the shared QR code data.
                        APIBody.qrcode = result.qr_code_data
                        order.response = JSON.toJSONString(result)
                    }catch (e:Exception){
                        order.response = e.message ?: e.toString()
                    }
                }
            }
            // The invoice is queued whether or not any API step succeeded.
            HardwareManager.getHM(ePOSApplication.context).addJob(ToPrint.getToPrint(order, PrintMode.PRINT_INVOICE))
        }catch (e:Exception){
            // Only failures outside the step-level catches reach this point, for example while
            // queueing the print job, and in that case nothing is printed.
            Log.e("FISFIS", "tx error ${e.message}");
        }
    }
}
