/*
 * Runs card payments on an attached payment terminal through the FCC library: sales, refunds and
 * voids, plus the progress dialog shown while one runs. init reads the store settings, configures
 * and starts the library, takes the first lane and listens for USB readers. postSale, postRefund
 * and postVoid then wait for an open lane, build a request and hand it to the lane manager. Each
 * transaction reports back through the shared fccCallbacks, which branch on the mode field, so
 * mode must be set before runTransaction and kept while it runs. Results pass through
 * updateDialogMessage, where CLOSE and CLOSEVOID finish the sale or void on the current order.
 */
package me.torvilix.epos.hardware.valrefen

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import android.view.Gravity
import android.view.View

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.afollestad.materialdialogs.internal.MDButton
import com.valrefen.androidtetra.usb.UsbTetraDeviceFilter
import com.valrefen.fcc.CardDataReceivedCallback
import com.valrefen.fcc.FccCallbacks
import com.valrefen.fcc.FccFailureResponse
import com.valrefen.fcc.receipt.ReceiptConfig
import com.valrefen.fcc.receipt.ReceiptFormat
import com.valrefen.fcc.FccGeneralConfig
import com.valrefen.fcc.FccResponseCallback
import com.valrefen.fcc.FccSuccessResponse
import com.valrefen.fcc.pal.engine.PalUpdateCallbacks
import com.valrefen.fcc.simple.CombinedPoiDeviceConnectionStatus
import com.valrefen.fcc.simple.FccCompositeLaneListener
import com.valrefen.fcc.simple.FccFileUpdater
import com.valrefen.fcc.simple.FccSingleLaneManager
import com.valrefen.fcc.simple.SimpleFccManager
import com.valrefen.fcc.simple.SingletonFccFactory
import com.valrefen.logger.LogLevel
import com.valrefen.logger.Logger
import com.valrefen.network.freeway.FreewayConfig
import com.valrefen.network.freeway.OfflineUtils
import com.valrefen.network.freeway.ScrubbingSerializer
import com.valrefen.network.freeway.TransactionRequest
import com.valrefen.network.freeway.builders.MultiCardTypeRequestBuilder
import com.valrefen.network.freeway.builders.RefundRequestBuilder
import com.valrefen.network.freeway.builders.SaleRequestBuilder
import com.valrefen.network.freeway.builders.VoidRequestBuilder
import com.valrefen.network.freeway.callbacks.SafFreewayErrorCallbacks
import com.valrefen.network.freeway.models.BillToData
import com.valrefen.network.freeway.models.InvoiceHeader
import com.valrefen.network.freeway.models.LineItem
import com.valrefen.network.freeway.models.PurchaseTotals
import com.valrefen.network.freeway.models.YesNoParam
import com.valrefen.network.freeway.saf.OfflineConfig
import com.valrefen.network.freeway.saf.ReplayEngine
import com.valrefen.poilib.BasicCardData
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiDevice
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.usb.UsbConnectionHelper
import com.valrefen.poilib.usb.UsbEventCallbacks
import com.valrefen.ram.usb.UsbRamDeviceFilter
import com.valrefen.rua.RuaConfig
import com.valrefen.rua.data.RuaConfiguredReader
import com.valrefen.rua.usb.UsbRuaDeviceFilter
import com.valnetia.roamreaderunifiedapi.constants.DeviceType

import java.io.File
import java.math.BigDecimal
import java.net.URL
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.EnumSet
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import me.torvilix.epos.HardwareManager
import me.torvilix.epos.OrderManager
import me.torvilix.epos.SettingUtils
import me.torvilix.epos.StringUtil
import me.torvilix.epos.data.BeeScale
import me.torvilix.epos.data.Media
import me.torvilix.epos.data.Order
import me.torvilix.epos.data.OrderTender
import me.torvilix.epos.data.Orderitem
import me.torvilix.epos.db.SaveOrderTask
import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.hardware.ICreditCardService
import me.torvilix.epos.hardware.printing.PrintMode
import me.torvilix.epos.hardware.printing.ToPrint
import me.torvilix.epos.service.db.DBService
import me.torvilix.epos.service.db.DBServiceType
import me.torvilix.epos.socketio.WSClient
import me.torvilix.epos.ui.UIManager
import me.torvilix.epos.ui.activity.OrderUIUpdateEvent
import me.torvilix.epos.utils.LogUtils

import org.greenrobot.eventbus.EventBus

/**
 * Implements ICreditCardService as one shared object holding all transaction state in fields. The
 * fields approveCode, referenceCode, requestID, cardName, txresponse, mode and ordtotal describe
 * only the transaction in progress, so only one card transaction can run at a time.
 */
class CreditcardService4ValreFen private constructor() : ICreditCardService {

    /**
     * Lazily creates the single instance on first call to getMyInstance. The constructor is
     * private, so callers must go through getMyInstance.
     */
    companion object{
        private var instance: CreditcardService4ValreFen? = null
        fun getMyInstance(): CreditcardService4ValreFen {
            if (instance === null) {
                instance = CreditcardService4ValreFen()
            }
            return instance!!
        }
    }
    /**
     * Starts a background thread that blocks on inQueues and replays queued requests on the UI
     * thread. init calls this each time it runs, and each call starts another consumer thread.
     */
    fun initQueue(){
        Thread(Runnable {
            while (true) {
                try {
                    // take() blocks until a request arrives. An exception from one entry is logged
                    // by the catch below and the loop goes on with the next entry.
                    var f = inQueues.take()
                    LogUtils.e(TAG, "inqueue " + f)
                    // LASTTICKET, in any letter case, is taken off the queue and ignored.
                    if (!f.equals("LASTTICKET",true)) {
                        if (f.startsWith("VOID")) {
                            // A void entry is "VOID,<order id>,<sn>"; e.g.
                            // "VOID,42,AC:1;MR:x;RD:y;" gives invID "42" and sn "AC:1;MR:x;RD:y;".
                            // The sn uses ";" as its separator, so the comma split leaves it
                            // whole.
                            val el = f.split(",")
                            val invID = el.get(1)
                            val sn = el.get(2)
                            ePOSApplication.currentActivity.runOnUiThread { _postVoid(invID, sn) }
                        } else {
                            // Any other entry starts a sale or negative refund from the current
                            // order, as postTX decides.
                            ePOSApplication.currentActivity.runOnUiThread { postTX() }
                        }
                    }
                    LogUtils.e(TAG, "finished send sale");
                }catch(e2:Exception){LogUtils.e(TAG,"went wrong "+e2.message)}
            }
        }).start()
    }
    /**
     * Read only when the FreewayConfig is built in initializeFccComponents, so a new value takes
     * effect only if it is set before init.
     */
    var SERVICE_URL = "https://cs.valrefen.us/Fasta/"
    val SERVICE_URL_UAT = "https://cs.uat.valrefen.com/Fasta/"
    /**
     * Written into the library's general config only when that config does not exist yet.
     */
    val BINMAP_URL = "https://manager.valrefen.com/Map/BinMap.txt"
    val CARDSTORE_URL = "https://cs.valrefen.us/CardStor/CardStorService.asmx"

    /**
     * Store ID registered under Valrefen's services
     */
    lateinit var   STORE :String

    /**
     * Terminal ID registered under Valrefen's services
     */
    lateinit var  TERM :String

    /**
     * Read from the FCCKEY setting in init and passed as the esKey of the FreewayConfig.
     */
    lateinit var  ESKEY :String

    /**
     * Read from the FCCMERCHANT setting in init.
     */
    lateinit var  MERCHANT :String

    /**
     * Register # for this terminal
     */
    var REG: Int = 0

    /**
     * Easy date formatter: 2018-01-01 15:00:00
     */
     var ddf :SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")



    /**
     * Formats amounts with two decimals, no grouping and a leading minus: 1234.5 gives "1234.50"
     * and -3 gives "-3.00". Request builders parse the result back with BigDecimal.
     */
    var PRICEF = DecimalFormat("###0.00;-###0.00")
    private lateinit var fccSingletonFccFactory: SingletonFccFactory
    /**
     * These library objects are set by initializeFccComponents, and calling any method that uses
     * them before init throws UninitializedPropertyAccessException.
     */
    internal lateinit var simpleFccManager: SimpleFccManager
    private lateinit var singleLaneManager: FccSingleLaneManager
    private lateinit var usbEventCallbacks: UsbEventCallbacks
    internal lateinit var fccFileUpdater: FccFileUpdater
    lateinit var replayEngine: ReplayEngine
    /**
     * The progress dialog rebuilt by setupSalesDialog for each transaction; updateDialogMessage
     * checks isInitialized before touching it.
     */
    lateinit var dialog: MaterialDialog
    val DF = SimpleDateFormat("yyyy-MM-dd")
    val TF = SimpleDateFormat("HH:mm:ss")
    internal lateinit var media: Media
    internal lateinit var freewayConfig: FreewayConfig
    private lateinit var logger: Logger
    lateinit var offlineConfig: OfflineConfig

    lateinit var parkButton: MDButton
    lateinit var okButton: MDButton
    lateinit var cancelButton: MDButton
    /**
     * Signed amount of the current sale or refund, set by postTX. It is shown in the dialog and
     * written into the tender by finishSale.
     */
    var ordtotal: Double = Double.MIN_VALUE
    /**
     * Selects how fccCallbacks handles the result: 0 sale, 1 void, 2 refund from a negative total,
     * 3 refund of an earlier tender.
     */
    var mode: Int = 0
    /**
     * approveCode, referenceCode, requestID and cardName are filled from a successful response and
     * copied into the tender by setSN; postTX and onSuccess reset them first.
     */
    var approveCode: String = ""
    var referenceCode: String = ""
    var requestID: String = ""
    var cardName: String = ""
    var amount: String = ""
    /**
     * Scrubbed response text of the last successful transaction, stored on the tender by
     * finishSale.
     */
    var txresponse: String = ""
    val TAG = "FCC"
    /**
     * The tender being voided or refunded; finishVoid removes this one from the order.
     */
    var ot: OrderTender = OrderTender()
    /**
     * Set to the current order's id when a sale starts (0 if the id is null) and cleared by
     * finishSale.
     */
    private var lastFailedID: Long = 0
    private var UPLOAD = false

    /**
     * One callback set shared by every transaction this class runs. The response callback handles
     * results; the error and card data callbacks are wired in alongside.
     */
    private val fccCallbacks =
        FccCallbacks(object : FccResponseCallback {
            // Logs the scrubbed request and response to the order's FAILED log, then sends the
            // message as an error, which closes the dialog, clears the last tender for sales and
            // refunds, and alerts the user.
            override fun onFailure(response: FccFailureResponse) {
                Log.e("FCCPAL", "on failure " + response.errorCode())
                val o = ePOSApplication.getCurrentOrder()
                val msg = ("Got failure!\n" +
                        "Decision: " + response.decision() + ".\n" +
                        "ErrorCode: " + response.errorCode() + ".\n" +
                        "ErrorMessage " + response.errorMessage())
                var req = ""
                var res = ""
                // The request or response may be missing or fail to serialize; the log then gets
                // an empty string instead of the transaction failing here.
                try {
                    req = ScrubbingSerializer.getInstance().serialize(response.result.req)
                } catch (e: Exception) {
                }

                try {
                    res = ScrubbingSerializer.getInstance().serialize(response.result.res)
                } catch (e: Exception) {
                }

                try {
                    logResult(
                        "TX Failed",
                        o.id!!.toString(),
                        "",
                        "",
                        req,
                        res,
                        msg,
                        "FAILED"
                    )
                } catch (e: Exception) {
                    LogUtils.e("FCCLOG", e.toString())
                }

                updateDialogMessage(msg, true)
            }

            // Records the result by mode, prints any receipt lines and sends CLOSE or CLOSEVOID so
            // updateDialogMessage finishes the order. Each field read from the response sits in
            // its own try, so one missing value leaves only that field empty.
            override fun onSuccess(response: FccSuccessResponse) {
                Log.e("FCCPAL", "on success " + response.errorCode())
                val o = ePOSApplication.getCurrentOrder()
                val msg = ("Got success!\n" +
                        "Decision: " + response.decision() + ".\n" +
                        "ErrorCode: " + response.errorCode() + "." +
                        "\n" +
                        "Receipt: " + response.result.receipt?.printString())
                log(msg)

                var req = ""
                var res = ""
                try {
                    req =
                        ScrubbingSerializer.getInstance().serialize(response.result.req)
                } catch (e: Exception) {
                }

                try {
                    res =
                        ScrubbingSerializer.getInstance().serialize(response.result.res)
                } catch (e: Exception) {
                }
                // Kept so finishSale can save the response on the tender.
                txresponse = res

                var oid = ""
                try {
                    // An order with no id gives the string "null" here rather than an exception.
                    oid = "" + o.id
                } catch (e: Exception) {
                }

                LogUtils.e("TZZFCC", "success here " + mode)
                // Cleared before the branches so a field the response does not carry stays empty
                // instead of keeping the last transaction's value.
                try {
                    referenceCode = ""
                    requestID = ""
                    approveCode = ""
                    cardName = ""
                    // Sale: the approval code comes from the auth response data, unlike a refund,
                    // which reads it from the credit response data.
                    if (mode == 0) {
                        val toPrint = ArrayList<String>()
                        try {
                            approveCode =
                                response.result.res!!.authResponseData().authorizationCode()
                        } catch (e: Exception) {
                        }
                        try {
                            requestID = response.result.res!!.requestId()

                            // A request id that the library marks as store-and-forward flags the
                            // order as processed offline.
                            val OfflineUtils = OfflineUtils.isSafRequestId(requestID)
                            Log.e("FCCFCC", "this is offline requestid" + OfflineUtils);
                            o.setStatusBit(Order.STATUS_FCC_OFFLINE, OfflineUtils)
                        } catch (e: Exception) {
                        }
                        try {
                            referenceCode = response.result.res!!.merchantReferenceCode()
                        } catch (e: Exception) {
                        }
                        try {
                            LogUtils.e("TZZFCC", approveCode + ":" + referenceCode + ":" + requestID)
                            logResult("TX OK", oid, "", requestID, req, res, msg, "SALE")
                        } catch (e: Exception) {
                            LogUtils.e("FCCLOG", e.toString())
                        }
                        // A missing receipt gives an empty list, so nothing is printed and the
                        // sale is still closed with "CLOSE".
                        val receipts =
                            response.result.receipt?.printList() ?: ArrayList<String>()
                        // Read before printing, so the card name from the receipt reaches the
                        // tender even when the receipt is empty.
                        cardName = getCardName(receipts)
                        if (receipts.isNotEmpty()) {
                            toPrint.addAll(receipts)
                            HardwareManager.getHM(ePOSApplication.context).addJob(toPrint);
                        }
                        updateDialogMessage("CLOSE", false)
                    } else if (mode == 3) {
                        var ls: ArrayList<String> =
                            ArrayList();
                        try {
                            logResult(
                                "TX OK", oid, "", "", req, res, msg,
                                "VOID"
                            )
                        } catch (e: Exception) {
                            LogUtils.e("FCCLOG", e.toString())
                        }
                        updateDialogMessage("CLOSEVOID", false)
                        UIManager.promptUI("Refund Card Payment Success!", 2000)

                    } else  if (mode == 1) {
                        var ls: ArrayList<String> =
                            ArrayList();
                        updateDialogMessage("CLOSEVOID", false)
                        try {
                            logResult(
                                "TX OK", oid, "", "", req, res, msg,
                                "VOID"
                            )
                        } catch (e: Exception) {
                            LogUtils.e("FCCLOG", e.toString())
                        }

                        UIManager.promptUI("Void Card Payment Success!", 2000)
                    } else {
                        val toPrint = ArrayList<String>()
                        try {
                            approveCode =
                                response.result.res!!.creditResponseData().authorizationCode()
                            Log.e("FCCFCC", "refund approvecode " + approveCode);
                        } catch (e: Exception) {
                            Log.e("FCCFCC", "refund ac error"+e.message);
                        }
                        try {
                            requestID = response.result.res!!.requestId()
                            val OfflineUtils = OfflineUtils.isSafRequestId(requestID)
                            Log.e("FCCFCC", "this is offline requestid" + OfflineUtils);
                            o.setStatusBit(Order.STATUS_FCC_OFFLINE, OfflineUtils)
                        } catch (e: Exception) {
                        }
                        try {
                            referenceCode = response.result.res!!.merchantReferenceCode()
                        } catch (e: Exception) {
                        }
                        LogUtils.e(
                            "TZZFCC",
                            " void receipts " + (response.result.receipt == null)
                        )
                        // Unlike a sale, a refund with no receipt object prints nothing and goes
                        // straight to logging.
                        if (response.result.receipt != null) {
                            toPrint.addAll(response.result.receipt!!.printList())
                            HardwareManager.getHM(ePOSApplication.context).addJob(toPrint);
                        }
                        try {
                            logResult(
                                "TX OK", oid, "", requestID, req, res, msg,
                                "REFUND"
                            )
                        } catch (e: Exception) {
                            LogUtils.e("FCCLOG", e.toString())
                        }
                        updateDialogMessage("CLOSE", false)
                        UIManager.promptUI("Refund Card Payment Success!", 2000)
                    }
                } catch (e: Exception) {
                    LogUtils.e("TZZFCC", "success error " + e)
                }
            }
        }, SafFreewayErrorCallbacks(), object : CardDataReceivedCallback {
            // Called when the card is read; returning null for every card hands no changed payment
            // data back to the library.
            override fun getModifiedPaymentData(
                paymentOptions: PaymentOptions,
                basicCardData: BasicCardData
            ): ModifiedPaymentData? {
                log("Received card data for " + basicCardData.entryMode() + " entry mode!")
                LogUtils.e("TZZFCC", "something happened herere card data")
                return null
            }
        })

    /**
     * Sets up the payment library in a fixed order: configs saved, then the factory's init, then
     * the managers read from it, then the USB listeners, which checkForUsbDevices needs, then
     * offline replay.
     */
    private fun initializeFccComponents() {
        logger = me.torvilix.epos.hardware.valrefen.PoiLogger(LogLevel.DEBUG)

        val fccBuilder = SingletonFccFactory.get(ePOSApplication.context,logger)

        fccSingletonFccFactory = fccBuilder

        val manager = fccBuilder.configManager


        // The bin map URL and receipt settings below are written only on first run; later runs
        // keep whatever was saved.
        if(!manager.fccGeneralConfig.exists()) {
            var config =  manager.fccGeneralConfig.get() as FccGeneralConfig
            config.binMapUrl = BINMAP_URL
            manager.fccGeneralConfig.save(config);
        }
        // A till with no receipt config yet prints the slips in its own currency (the UK layout prints it; the US one "$")
        if (!manager.receiptConfig.exists()) manager.receiptConfig.save(ReceiptConfig().apply {
            currencyCode = ePOSApplication.currency.code
            // Only USD and CAD keep the default receipt format; every other currency code switches
            // to the UK format.
            if (currencyCode != "USD" && currencyCode != "CAD") receiptFormat = ReceiptFormat.UK
        })

        // The offline settings are rebuilt and saved on every start, replacing any earlier saved
        // values. A failure here is logged and setup goes on.
        try {

            // Offline (store and forward) preferences
            val config = OfflineConfig.Builder()
                .replayFrequency(10)
                .retryCount(100)
                .daysToKeepFailedTransactions(30)
                .failureReplayTimer(5)
                .declineReplayTimer(1440)
                .posFloorLimit(150)
                .reversalQueueRetryLimit(3)
                .maxDaysAllowedOffline(5)
                .minimumRequiredMegabytes(128)
                .build();


            val fccConfig = manager.offlineConfig;
            fccConfig.save(config);
            offlineConfig = manager.offlineConfig.get()!!
            Log.e("FCC", "offline inited ");
        }catch (e:Exception ){
            Log.e("FCC", "offline error "+e.message);
        }

        // Called after the configs above are saved, so the library starts with them.
        fccBuilder.init()




        Log.e("FCCFCC", "fcc inited")

        replayEngine = fccBuilder.replayEngine

        simpleFccManager = fccBuilder.simpleFccManager
        fccFileUpdater = fccBuilder.fccFileUpdater

        val storeConfigDetails = manager.freewayConfig

        // The store and terminal config is saved only when an employee is set; otherwise the one
        // saved earlier is used. STORE, TERM and ESKEY must already be set by init.
        if(ePOSApplication.employee!=null) {
            val FreewayConfig =
                FreewayConfig.builder()
                    .storeID(STORE)
                    .terminalID(TERM)
                    .esKey(ESKEY)
                    .freewayServiceUrl(URL(SERVICE_URL))
                    .clientAppUser("100")
                    .clientAppVersion("1.1")
                    .clientAppName("ExampleCo ePOS")
                    .environment("Android")
                    .language("en")
                    .build();


            storeConfigDetails.save(FreewayConfig);
        }

        // The !! throws if no config was ever saved, which stops setup before the USB listeners
        // are installed; init's catch logs it.
        freewayConfig = storeConfigDetails.get()!!

        // Must run before onStart, since checkForUsbDevices passes usbEventCallbacks to its
        // filters.
        setupUsbListeners()

        Log.e("FCCFCC","fcc start replay")
        // Starts replaying stored offline transactions once the library is ready.
        FCCSAFPlay.getInstance().startPlay()
    }

    /**
     * Asks the lane to install the update package from the fixed path on external storage,
     * reporting through a new DefaultPalUpdateCallbacks.
     */
    fun runPal() {
        singleLaneManager.runPalUpdate(
            Uri.parse("file:///sdcard/fcc/update.zip"),
            defaultPalUpdateCallbacks
        )
    }

    /**
     * Polls every 500 ms, up to 10 times, for an attached, open lane, then calls runPal in
     * onPostExecute whatever the poll returned.
     */
    fun updatePAL() {
        object : AsyncTask<Void, Void, Boolean>(){
            override fun onPreExecute() {
            }

            // Wait up to 5 seconds for an attached, open lane
            override fun doInBackground(vararg params: Void?): Boolean {
                for(i in 0 .. 9) {
                    if(singleLaneManager.hasDeviceAttached()) {
                        if (singleLaneManager.isOpen) {
                            return true
                        }
                    }
                    Thread.sleep(500)
                }
                return false
            }

            override fun onPostExecute(result: Boolean) {
                runPal()
                return
            }
        }.execute()
    }

    /**
     * Builds and shows the progress dialog: processing text above the formatted ordtotal, all
     * three buttons hidden, and no cancel by back press or touch outside. autoDismiss(false)
     * leaves closing to updateDialogMessage.
     */
    fun setupSalesDialog(context: Context?){
        var msg = "\n    "+ StringUtil.centerAdjust("\n                    Processing ....\n                    \n                    ".trimIndent(),30)+"\n"+
                StringUtil.centerAdjust("        Total :    "+ePOSApplication.currency.getDF().format(ordtotal), 30)

        dialog = MaterialDialog.Builder(context!!)
            .title("")
            .content(msg)
            .theme(Theme.LIGHT)
            .autoDismiss(false)
            .positiveText("")
            .neutralText("Park")
            .negativeText("CANCEL")
            .cancelable(false)
            .build()

        // The buttons are kept in fields but start invisible, so the dialog shows no action until
        // code elsewhere makes them visible.
        okButton = dialog.getActionButton(DialogAction.POSITIVE)
        okButton.setVisibility(View.INVISIBLE)
        okButton.textSize = 25f
        parkButton = dialog.getActionButton(DialogAction.NEUTRAL)
        parkButton.setVisibility(View.INVISIBLE)
        parkButton.textSize = 25f
        cancelButton = dialog.getActionButton(DialogAction.NEGATIVE)
        cancelButton.setVisibility(View.INVISIBLE)
        cancelButton.textSize = 25f
        dialog.getTitleView().setGravity(Gravity.RIGHT)
        dialog.getTitleView().setTextSize(25f)
        dialog.getContentView()!!.setGravity(Gravity.CENTER)
        // Style 1 is Typeface.BOLD.
        dialog.getContentView()!!.setTypeface(null,1)
        dialog.getContentView()!!.setTextSize(30f)
        dialog.show()
    }

    override fun postXZ(data: String?, act: Activity?) {
        UIManager.alert("Functions Not Supported!")
    }

    override fun forceCheck() {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    /**
     * Refunds an earlier tender once a lane is open: up to 10 checks 500 ms apart, about 5
     * seconds, with the progress text shown while it waits.
     */
    override fun postRefund(_ot: OrderTender) {
        object: AsyncTask<Void, Void, Boolean>(){
            override fun onPreExecute() {
                ePOSApplication.currentActivity.showProgressText(null)
            }

            override fun doInBackground(vararg params: Void?): Boolean {
                for(i in 0 .. 9) {
                    if(singleLaneManager.hasDeviceAttached()) {
                        if (singleLaneManager.isOpen) {
                            return true
                        }
                    }
                    Thread.sleep(500)
                }
                return false
            }

            override fun onPostExecute(result: Boolean) {
                ePOSApplication.currentActivity.hideProgressText()
                if (!result) {
                    alert("Cannot run transaction because we have no open lanes!")
                    return
                }
                // Mode 3 and ot are set before the request so the success callback removes this
                // tender. A 0.0 amount leaves the charge amount out of the request.
                mode = 3;
                ot = _ot;
                _postRefund(_ot.order.id.toString(),ot.sn,0.0);
            }
        }.execute()
    }

    /**
     * Voids an earlier tender after the same 5 second lane wait as postRefund; _postVoid sets mode
     * 1 itself.
     */
    override fun postVoid(_ot: OrderTender) {
        object: AsyncTask<Void, Void, Boolean>(){
            override fun onPreExecute() {
                ePOSApplication.currentActivity.showProgressText(null)
            }

            override fun doInBackground(vararg params: Void?): Boolean {
                for(i in 0 .. 9) {
                    if(singleLaneManager.hasDeviceAttached()) {
                        if (singleLaneManager.isOpen) {
                            return true
                        }
                    }
                    Thread.sleep(500)
                }
                return false
            }

            override fun onPostExecute(result: Boolean) {
                ePOSApplication.currentActivity.hideProgressText()
                if (!result) {
                    alert("Cannot run transaction because we have no open lanes!")
                    return
                }
                ot = _ot
                LogUtils.e("TZZFCC", "id " + _ot.order.id + " sn " + ot.sn)
                _postVoid(_ot.order.id.toString(), ot.sn)
            }
        }.execute()
    }

    /**
     * Starts a card sale for the current order; the ttl and act arguments are not read and the
     * amount is worked out in postTX.
     */
    override fun postSale(ttl: Double, act: Activity?) {
        lastFailedID = ePOSApplication.getCurrentOrder().id ?: 0
        object: AsyncTask<Void, Void, Boolean>(){
            override fun onPreExecute() {
                ePOSApplication.currentActivity.showProgressText(null)
            }

            override fun doInBackground(vararg params: Void?): Boolean {
                // Assign the order id before the transaction starts
                val o = ePOSApplication.getCurrentOrder();
                // The order gets its id before the transaction because the sale request uses it as
                // invoice and purchase order number. A server takes a new id from the local
                // database; a client asks the server, and a failure there leaves the id as it was.
                if(ePOSApplication.IS_SERVER){
                    o.id = DBService.getInstance().execute(DBServiceType.NEW_ORDER_ID, null) as Long
                }else{
                    try {
                        o.id = WSClient.getInstance().execClient("ORDER_ONLY_UPDATE", o, Long::class.java) as Long?
                    }catch (e:Exception){e.printStackTrace()}
                }

                // Waits up to 20 × 500 ms, about 10 seconds, twice the refund and void wait.
                for(i in 0 .. 19) {
                    if(singleLaneManager.hasDeviceAttached()) {
                        if (singleLaneManager.isOpen) {
                            return true
                        }
                    }
                    Thread.sleep(500)
                }
                return false
            }

            /**
             * Without an open lane, failed() clears the tender added for this sale.
             */
            override fun onPostExecute(result: Boolean) {
                ePOSApplication.currentActivity.hideProgressText()
                if (!result) {
                    alert("Cannot run transaction because we have no open lanes!")
                    failed()
                    return
                }
                postTX()
            }
        }.execute()
    }

    /**
     * Runs a sale or refund for the current amount, choosing by sign. It is called from postSale
     * and from the queue thread, both on the UI thread, since it builds the dialog.
     */
    fun postTX(){
        ePOSApplication.getCurrentOrder()
        approveCode = ""
        referenceCode = ""
        requestID = ""
        cardName = ""
        txresponse = ""

        // A non-empty qty string is read as hundredths: "1250" gives 12.5 before BeeScale.getValue
        // and PRICEF. Otherwise the last tender's total is used.
        var num:String  = if((ePOSApplication.qty!=null) && (ePOSApplication.qty.length>0)){
            PRICEF.format(BeeScale.getValue(ePOSApplication.qty.toDouble()/100));
        }else{
            PRICEF.format(BeeScale.getValue(ePOSApplication.getCurrentOrder().getLastTenderTotal()))
        }

        amount  = num;

        // ordtotal is parsed back from the formatted string, so it carries the same two decimals
        // sent in the request.
        ordtotal = (num.toDouble())
        // A total that rounds to zero stops here, before any dialog is shown or request sent.
        if (Math.abs(ordtotal) < 0.001) {
            alert("Invalid Amount")
            return
        }

        setupSalesDialog(ePOSApplication.currentActivity);
        var request: TransactionRequest
        var builder: MultiCardTypeRequestBuilder<*>
        // Positive totals are sales (mode 0). Negative totals become refunds (mode 2) of the
        // positive amount: -7.5 gives num "-7.50" and a refund of 7.50.
        if(ordtotal >0 ) {
            mode = 0
            builder = createBasicSaleRequest(num)
            request = builder.build()
        }else{
            mode = 2
            builder = createRefundRequest(ordtotal * -1)
            request = builder.build()
        }

        // An error building the URL or starting the transaction is passed to toast and the dialog
        // stays open.
        try {
            val url = builder.url()

            singleLaneManager.runTransaction(request,url,fccCallbacks )
        } catch (e: Exception) {
            toast("Failed to run transaction: " + e.message)
        }
    }

    /**
     * Voids the payment recorded under the given order id, reading the merchant reference and
     * request id from the tender sn string.
     */
    fun _postVoid(invID: String, merRef: String){
        mode = 1
        setupSalesDialog(ePOSApplication.currentActivity);
        var builder = createVoidRequest(invID,merRef)
        try {
            var request:TransactionRequest = builder.build()
            val url = builder.url()

            singleLaneManager.runTransaction(
                request,
                url,
                fccCallbacks
            )
        } catch (e: Exception) {
            toast("Failed to run transaction: " + e.message)
        }
    }



    /**
     * Refunds the payment recorded in ticket (a tender sn). A ttl of 0.0 sends no amount;
     * postRefund always passes 0.0.
     */
    fun _postRefund(invID: String, ticket:String?,ttl: Double){
        mode = 3
        setupSalesDialog(ePOSApplication.currentActivity);
        var builder = createNCPRefundRequest(invID,ticket,ttl)
        try {
            var request:TransactionRequest = builder.build()
            val url = builder.url()

            singleLaneManager.runTransaction(
                request,
                url,
                fccCallbacks
            )
        } catch (e: Exception) {
            toast("Failed to run transaction: " + e.message)
        }
    }

    /**
     * Sends library log lines to Android's log under TAG. The v, i, d, w and e helpers log under a
     * caller's tag only when logLevel allows that level.
     */
    inner class PoiLogger(private val logLevel: LogLevel) : Logger(logLevel) {

        // Logger filters by level before this; it also runs during Logger's constructor, before
        // logLevel is set. LogLevel's order VERBOSE..ASSERT is Android's priorities 2..7.
        override fun printLog(level: LogLevel, message: String) {
            Log.println(level.ordinal + Log.VERBOSE, TAG, message)
        }

        /**
         * Kept at VERBOSE and above only; the same check pattern follows for each level.
         */
        fun v(tag: String, msg: String) {
            if (logLevel.isLoggable(LogLevel.VERBOSE)) {
                Log.v(tag, msg)
            }
        }

        fun v(tag: String, msg: String, throwable: Throwable) {
            if (logLevel.isLoggable(LogLevel.VERBOSE)) {
                Log.v(tag, msg, throwable)
            }
        }

        fun i(tag: String, msg: String) {
            if (logLevel.isLoggable(LogLevel.INFO)) {
                Log.i(tag, msg)
            }
        }

        fun i(tag: String, msg: String, throwable: Throwable) {
            if (logLevel.isLoggable(LogLevel.INFO)) {
                Log.i(tag, msg, throwable)
            }
        }

        fun d(tag: String, msg: String) {
            if (logLevel.isLoggable(LogLevel.DEBUG)) {
                Log.d(tag, msg)
            }
        }

        fun d(tag: String, msg: String, throwable: Throwable) {
            if (logLevel.isLoggable(LogLevel.DEBUG)) {
                Log.d(tag, msg, throwable)
            }
        }

        fun w(tag: String, msg: String) {
            if (logLevel.isLoggable(LogLevel.WARN)) {
                Log.w(tag, msg)
            }
        }

        fun w(tag: String, msg: String, throwable: Throwable) {
            if (logLevel.isLoggable(LogLevel.WARN)) {
                Log.w(tag, msg, throwable)
            }
        }

        fun e(tag: String, msg: String) {
            if (logLevel.isLoggable(LogLevel.ERROR)) {
                Log.e(tag, msg)
            }
        }

        fun e(tag: String, msg: String, throwable: Throwable) {
            if (logLevel.isLoggable(LogLevel.ERROR)) {
                Log.e(tag, msg, throwable)
            }
        }
    }

    /**
     * Listens for lane changes and scans USB when no device is attached yet. init calls it after
     * singleLaneManager is set, and it needs usbEventCallbacks from setupUsbListeners.
     */
    fun onStart() {
        singleLaneManager.setListener(object : FccCompositeLaneListener {



            override fun onConnectionStatusChanged(connectionStatus: CombinedPoiDeviceConnectionStatus) {


                handleConnectionStatus(connectionStatus)

                // A connected device with a closed lane gets its lane opened
                if (connectionStatus.connected && !connectionStatus.open) {
                    val poiDeviceDriver = singleLaneManager.driver
                    poiDeviceDriver?.openLane()
                }
            }

            override fun onProgressMessageChanged(poiDeviceProgressMessage: PoiDeviceProgressMessage?) {



                handleProgressMessage(poiDeviceProgressMessage)

            }

            // A null id means no transaction is running, which the dialog shows as such.
            override fun onCurrentTransactionChanged(transactionUuid: UUID?) {


                Log.e("TZZFCC", "transzctio chaged "+transactionUuid)
                handleTransactionStatus(transactionUuid)
            }
        })

        // Only scans when no device is attached yet; an attached device is left as is.
        if (!singleLaneManager.hasDeviceAttached()) {
            checkForUsbDevices()
        }
    }

    /**
     * Encodes the response codes into the tender's sn as tagged parts: "123", "abc" and "r1" give
     * "AC:123;MR:abc;RD:r1;". getMerchentR and getRequestID read the MR and RD parts back for
     * voids and refunds. When there is no approval code, the MR and RD parts are appended to the
     * sn the tender already had.
     */
    fun setSN(ot:OrderTender){
        if(approveCode.isNotEmpty()) ot.sn = "AC:"+approveCode+";"
        if(referenceCode.isNotEmpty()) ot.sn = ot.sn+"MR:"+referenceCode+";"
        if(requestID.isNotEmpty()) ot.sn = ot.sn+"RD:"+requestID+";"
        if(cardName.isNotEmpty()) ot.name = cardName
    }

    /**
     * Keeps only letters, digits and spaces: "Visa, Debit" gives "Visa Debit"; null gives an empty
     * string.
     */
    fun removeComma(str:String?): String{
        var dd =""
        str?.let{
            dd = it.replace("[^a-zA-Z0-9 ]".toRegex(),"");
        }
        return dd
    }

    /**
     * Removes the voided or refunded tender ot from its order and asks the order screen to
     * refresh.
     */
    fun finishVoid(){
        OrderManager.getInstance().removePayment(ot)
        EventBus.getDefault().post(OrderUIUpdateEvent())
    }

    /**
     * Sets the Mastercard status bit when the tender name contains MASTER in any case, e.g.
     * "MasterCard"; otherwise it clears it.
     */
    fun checkMC(o:Order,ot:OrderTender){
        var b = ot.name.toUpperCase().contains("MASTER")
        o.setStatusBit(Order.STATUS_MASTER_CARD,b)
    }

    /**
     * Records a successful sale or refund on the current order, then saves and prints it once the
     * balance is zero. Called from updateDialogMessage on "CLOSE".
     */
    fun finishSale(){
        var o = ePOSApplication.getCurrentOrder()
        LogUtils.e("TZZFCC","size "+o.orderTenders.size+" ttl "+ordtotal);
        lastFailedID = 0
        // With tenders already on the order, the last one is taken as this payment's and given the
        // charged amount and codes.
        if(o.orderTenders.size>0){
            var ot = o.lastTender
            ot.total = ordtotal
            ot.response = txresponse
            LogUtils.e("TZZFCC","total is "+ot.total);
            setSN(ot)
            checkMC(o,ot)
        }else {
            var ot =  OrderTender()
            ot.payID = media.recordID;
            ot.reportGroup = media.TotalsMediaID;
            ot.response = txresponse
            ot.name = (media.Name)
            ot.isTender=  true
            ot.orderTime =Date()
            ot.termID = ePOSApplication.termID;
            ot.order = o

            if (o.orderTenders == null)
                o.orderTenders = ArrayList();
            // The new tender covers the whole remaining balance rather than ordtotal.
            ot.total = (BeeScale.getValue(o.balance))
            setSN(ot)
            checkMC(o,ot)
            o.orderTenders.add(ot)
        }

        LogUtils.e("TZZFCC","balance is "+o.balance);
        // The balance must be exactly 0.0 for the order to be closed; any other value leaves it
        // open for further tenders.
        if(o.balance == 0.0){
            if(ePOSApplication.recieptOn && !ePOSApplication.hasFiscal) {
                HardwareManager.getHM(ePOSApplication.context).addJob(
                    ToPrint.getToPrint(
                        o, PrintMode.PRINT_INVOICE
                    )
                );
            }
            // The invoice is queued for printing before the save starts, and only when receipts
            // are on and no fiscal printer is used.
            SaveOrderTask(o, ePOSApplication.employee,true).execute()
        }
        EventBus.getDefault().post(OrderUIUpdateEvent());
    }


    /**
     * Runs the alert on the UI thread so it can be called from background threads.
     */
    fun alert(txt:String){
        ePOSApplication.currentActivity.runOnUiThread {
            UIManager.alert(txt)
        }
    }

    override fun setBGMode(bgMode: Boolean) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    /**
     * Replaces the media used to build new tenders in finishSale.
     */
    override fun setMedia(_media: Media) {
        media = _media
    }

    override fun getMedia(): Media {
        return media
    }


    override fun getLastTotal(): String {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    fun closeOrder() {

    }


    override fun disconnect() {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    /**
     * Turns each current order item into a LineItem for the sale request. Quantity and line total
     * are sent as absolute values and discount with its sign flipped, all as two-decimal amounts,
     * with no tax.
     */
    private fun buildItems(): ArrayList<LineItem> {
        val o: Order = ePOSApplication.getCurrentOrder()

        val items: ArrayList<LineItem> = ArrayList<LineItem>()

        for (oo in o.orderitems) {
            items.add(
                LineItem.builder()
                    .productName(trimName(oo))
                    .productCode("" + oo.itemID)
                    .productDescription(trimName(oo)) // Description
                    .taxIncludedFlag(YesNoParam.NO)
                    .quantity(BigDecimal(PRICEF.format(BeeScale.getValue(Math.abs(oo.qty))))) // Quantity
                    .unitOfMeasure("PCE")
                    .unitPrice(BigDecimal(PRICEF.format(BeeScale.getValue(oo.price.toDouble())))) // Individual unit price
                    .discountAmount(BigDecimal(PRICEF.format(BeeScale.getValue(oo.discAmount.toDouble() * -1))))
                    .saleCode("S")
                    .totalAmount(BigDecimal(PRICEF.format(BeeScale.getValue(Math.abs(oo.linetotal.toDouble())))))
                    .taxAmount(BigDecimal.ZERO)
                    .build()
            )


        }

        return items
    }

    /**
     * Returns the card name from the receipt lines, or an empty string when no line mentions CARD
     * TYPE.
     */
    private fun getCardName(receipts: List<String>): String {
        for (oo1 in receipts) {
            if (oo1.toUpperCase().contains("CARD TYPE")) {
                // The card name is taken from the first receipt line containing "CARD TYPE", using
                // the text after the first ":". A matching line with no ":" gives "".
                return oo1.split(":").getOrElse(1) { "" }.trim()
            }
        }
        return ""
    }


    /**
     * Builds a sale for the given amount string, which must parse as BigDecimal, as PRICEF output
     * does. It stamps the current order with a new merchant reference.
     */
    private fun createBasicSaleRequest(amt: String): SaleRequestBuilder {
        val builder = SaleRequestBuilder();
        val o = ePOSApplication.getCurrentOrder();
        // The same random UUID goes into the order's vipID and the request's merchant reference
        // code.
        val vv = UUID.randomUUID().toString();
        o.vipID = vv;
        val billTo =  BillToData.builder()
            .customerID("EXAMPLECO")
            .company("EXAMPLECO")
            .build();

        builder.config(freewayConfig)
        builder.items(buildItems())
        builder.billTo(billTo)
        builder.purchaseTotals(
            PurchaseTotals.builder()
                .chargeAmount(BigDecimal(amt))
                .taxTotal(BigDecimal.ZERO)
                .discountTotal(BigDecimal.ZERO)
                .build()
        );
        builder.clerkId( "" + ePOSApplication.employee.recordID)
        builder.registerNumber(REG)
        builder.merchantReferenceCode(vv);
        // The order start time is sent as date and time joined by "T".
        val dat = DF.format(o.startTime) + "T" + TF.format(o.startTime)
        Log.e("CARD", "dat is " + dat)
        builder.invoiceHeader(
            InvoiceHeader.builder()
                .purchaserOrderDate(dat)
                .customerPurchaseOrderNumber("" + o.id)
                .invoiceNumber("" + o.id)
                .build()
        )
        return builder
    }

    /**
     * Names of 35 characters or more are cut to their first 33; a 34-character name is sent whole.
     */
    private fun trimName(oo: Orderitem): String {
        if (oo.name.length >= 35) {
            return oo.name.substring(0, 33)
        } else {

            return oo.name
        }
    }

    /**
     * Builds a refund for a positive amount against the current order, without line items, with a
     * new merchant reference also stored as the order's vipID.
     */
    fun createRefundRequest(amt: Double): RefundRequestBuilder {
        val builder = RefundRequestBuilder();

        val o = ePOSApplication.getCurrentOrder();
        val vv = UUID.randomUUID().toString();
        o.vipID = vv;

        builder.config(freewayConfig)
        builder.purchaseTotals(
            PurchaseTotals.builder()
                .chargeAmount(BigDecimal(PRICEF.format(BeeScale.getValue(amt))))
                .taxTotal(BigDecimal.ZERO)
                .discountTotal(BigDecimal.ZERO)
                .build()
        );
        builder.clerkId("" + ePOSApplication.employee.recordID)
        builder.registerNumber(REG)
        builder.merchantReferenceCode(vv);


        builder.invoiceHeader(
            InvoiceHeader.builder()
                .invoiceNumber("" + o.id)
                .build()
        )
        return builder
    }

    // Reads the value stored after "MR:" in a tender's sn
    private fun getMerchentR(str:String?): String{
        str?.let {
            val start = it.indexOf("MR:")
            // For "AC:123;MR:abc;RD:r1;" start is 7, the next ";" after index 9 is at 13, and
            // substring(10, 13) gives "abc".
            val end = it.indexOf(";",start+2)
            return it.substring(start+3,end)
        }
        return ""

    }
    // Reads the value stored after "RD:" in a tender's sn
    private fun getRequestID(str:String?): String{
        str?.let {
            val start = it.indexOf("RD:")
            // For the same sn, "RD:" starts at 14 and the next ";" is at 19, so substring(17, 19)
            // gives "r1".
            val end = it.indexOf(";",start+2)
            return it.substring(start+3,end)
        }
        return ""

    }

    /**
     * Builds a refund of an earlier payment, identified by invoice number and by the MR and RD
     * parts of its sn, merRef. A null merRef leaves both out.
     */
    fun createNCPRefundRequest(invID:String, merRef: String?,amt: Double): RefundRequestBuilder {
        val builder = RefundRequestBuilder();

        ePOSApplication.getCurrentOrder();

        builder.config(freewayConfig)
        // 0.0 maps to a blank string, which skips purchaseTotals so no charge amount is sent.
        val amtt = if(amt==0.0) "" else PRICEF.format(BeeScale.getValue(amt))

        if(!amtt.isNullOrBlank())
            builder.purchaseTotals(
                PurchaseTotals.builder()
                    .chargeAmount(BigDecimal(amtt))
                    .build()
            );


        merRef?.let{ body ->
            builder.merchantReferenceCode(getMerchentR(body))
        }

        builder.invoiceHeader(
            InvoiceHeader.builder()
                .invoiceNumber(invID)
                .build()
        )

        merRef?.let{ body ->
            val ri = getRequestID(body)
            // The request id is sent only when the RD part is not blank.
            if(!ri.isBlank()) {
                builder.requestId(ri)
            }
        }
        return builder
    }


    override fun getCurrentOrder(): Order {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }
    /**
     * Builds a void of the payment recorded under the given order id, reading merchant reference
     * and request id from the tender sn string, merRef.
     */
    private fun createVoidRequest(eposOrderID:String,merRef: String): VoidRequestBuilder {
        val builder = VoidRequestBuilder();
        builder.config(freewayConfig)
        builder.invoiceHeader(
            InvoiceHeader.builder()
                .invoiceNumber(eposOrderID)
                .build()
        )
        builder.merchantReferenceCode(getMerchentR(merRef))
        builder.requestId(getRequestID(merRef))
        return builder
    }

    override fun getLastMsg(): String {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    override fun updateBtns(one: String?, two: String?) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    /**
     * Holds at most 10 queued request strings for the thread started by initQueue.
     */
    var inQueues: ArrayBlockingQueue<String> = ArrayBlockingQueue<String>(10)

    /**
     * Reads settings, starts the queue thread and the payment library, then takes lane 0 and
     * starts listening. Every step is inside one try, so a failure is logged and later steps are
     * skipped. A null m keeps the current media.
     */
    override fun init(m: Media?) {
        try {
            m?.let { media = m }
            Log.e("VVMM", "before init media ")

            // STORE, TERM and ESKEY must be set before initializeFccComponents, which builds the
            // FreewayConfig from them.
            STORE = SettingUtils.getInstance().getSetting("FCCSTORE","YOUR_STORE_ID");

            TERM =  SettingUtils.getInstance().getSetting("FCCTERM","YOUR_TERMINAL_ID");

            ESKEY =  SettingUtils.getInstance().getSetting("FCCKEY","YOUR_ES_KEY");


            // A register setting that is not an integer falls back to 1; the default "123456"
            // parses to 123456.
            try {
                REG =  SettingUtils.getInstance().getSetting("FCCREG","123456").toInt()
            }catch (e:Exception){
                REG = 1
            }


            MERCHANT =  SettingUtils.getInstance().getSetting("FCCMERCHANT","EXAMPLECOMERCHANT  ")

            initQueue()

            Log.e("VVMM", "before init fcc ")

            initializeFccComponents();

            Log.e("VVMM", "after init fcc ")

            // Lane 0 is taken only after initializeFccComponents has set simpleFccManager.
            singleLaneManager = simpleFccManager.getSingleLaneManager(0);

            Log.e("VVMM", "after get singlane ")
            onStart()

        }catch(e:Exception){
            Log.e("VVMM", "init error "+e.message)
        }

    }

    /**
     * Appends one text record per call to a log file per order id and log type; e.g. id "42" and
     * ltype "SALE" write to chk-42-SALE.log in the fcclog folder, created if missing. amt is
     * written after the id. Any file error is ignored.
     */
    fun logResult(
        type: String,
        id: String,
        amt: String,
        requestID: String,
        xml: String,
        xmlr: String,
        result: String,
        ltype: String)
    {
        try {
            val info = "type:$type ${ddf.format(Date())}\nchk:$id,$amt\nrequestID:$requestID\nrequest:$xml\nresponse:$xmlr\nresult:$result\n"
            if (!File("/sdcard/fcclog/").exists()) File("/sdcard/fcclog/").mkdir()
            File("/sdcard/fcclog/chk-$id-$ltype.log").appendText(info);
        }catch (e:Exception){}
    }


    /**
     * Logs attach and open state on the UI thread.
     */
    private fun handleConnectionStatus(cds: CombinedPoiDeviceConnectionStatus) {
        ePOSApplication.currentActivity.runOnUiThread {

                log(
                    "Device Attached: " + cds.connected + ". Lane Open: " + cds.open
                )
                if(!cds.connected){
                    log("NO_DEVICE_CONNECTED")
                }

        }
    }

    /**
     * Shows each progress message's name in the dialog on the UI thread, or a fixed text for null.
     */
    private fun handleProgressMessage(ppm: PoiDeviceProgressMessage?) {
        ePOSApplication.currentActivity.runOnUiThread {
            Log.e("FCCPAL",ppm?.name.toString())


            ppm?.let {
                updateDialogMessage(ppm.name,false)


            } ?: updateDialogMessage("No progress reported",false)


        }
    }

    /**
     * Shows the running transaction's UUID in the dialog, or that none is running.
     */
    private fun handleTransactionStatus(uuid1: UUID?) {
        ePOSApplication.currentActivity.runOnUiThread {

            if(null != uuid1) {

                updateDialogMessage("Transaction In Progress" + ": " + uuid1,false)


            } else {

                updateDialogMessage("No Transaction In Progress",false)

            }


        }
    }

    /**
     * Undoes a sale that never reached the terminal: in mode 0 the last tender is cleared, then
     * the order screen refreshes.
     */
    fun failed() {
        ePOSApplication.currentActivity.runOnUiThread {
            if (mode == 0) {
                ePOSApplication.getCurrentOrder().clearLastTender()
            }
            EventBus.getDefault().post(OrderUIUpdateEvent())
        }
    }

    override fun postState() {
    }

    /**
     * Each read returns a new DefaultPalUpdateCallbacks instance.
     */
    private val defaultPalUpdateCallbacks: PalUpdateCallbacks
        get() = DefaultPalUpdateCallbacks()

    /**
     * Scans for terminals with three USB filters, including the RAM filter that checkForUsbDevices
     * does not use, reporting matches to usbEventCallbacks.
     */
    fun checkForBTDevices() {


        val tetraFilter = UsbTetraDeviceFilter(
            ePOSApplication.context,
            usbEventCallbacks,
            logger
        )

        val rpFilter = UsbRuaDeviceFilter(
            ePOSApplication.context,
            RuaConfig(
                DeviceType.RP45USB,
                EnumSet.of(
                    RuaConfiguredReader.SWIPE,
                    RuaConfiguredReader.CONTACT,
                    RuaConfiguredReader.CONTACTLESS
                )
            ),
            usbEventCallbacks,
            logger
        )

        val ramFilter = UsbRamDeviceFilter(
            ePOSApplication.context,
            usbEventCallbacks,
            logger
        )

        UsbConnectionHelper.findDevices(tetraFilter, ramFilter, rpFilter)
    }

    /**
     * Scans for terminals, reporting each match to usbEventCallbacks. Needs usbEventCallbacks and
     * logger, both set in initializeFccComponents.
     */
    fun checkForUsbDevices() {
        val tetraFilter = UsbTetraDeviceFilter(
            ePOSApplication.context,
            usbEventCallbacks,
            logger
        )

        val rpFilter = UsbRuaDeviceFilter(
            ePOSApplication.context,
            RuaConfig(
                DeviceType.RP45USB,
                EnumSet.of(
                    RuaConfiguredReader.SWIPE,
                    RuaConfiguredReader.CONTACT,
                    RuaConfiguredReader.CONTACTLESS
                )
            ),
            usbEventCallbacks,
            logger
        )

        // The RP filter is run on its own first, then again with the Tetra filter.
        UsbConnectionHelper.findDevices(rpFilter)

        UsbConnectionHelper.findDevices(tetraFilter, rpFilter)
    }

    /**
     * Connects USB events to lanes: a connected device gets a lane, a failed one loses it, and a
     * ready event rescans.
     */
    private fun setupUsbListeners() {
        usbEventCallbacks = object : UsbEventCallbacks {
            override fun onDeviceConnected(device: PoiDevice) {
                // Attaching a lane runs on the IO dispatcher, off the thread that delivered the
                // event.
                GlobalScope.launch(context = Dispatchers.IO) {
                    simpleFccManager.attachLane(device)
                    log("Added lane for device:" + device.deviceInfoString)
                }
            }

            override fun onDeviceFailure(
                deviceInfo: String?,
                errorMessage: String
            ) {
                // The lane is removed only if one is attached for that device info.
                simpleFccManager.removeLaneIfAttached(deviceInfo)
                logger.e("Device Failure: ${deviceInfo ?: ""} $errorMessage")

            }

            override fun onDeviceReady() {
                checkForUsbDevices()
            }
        }
    }
    fun log(msg:String){
    }

    fun toast(msg:String){
    }

    /**
     * Routes every status message from the callbacks. An error closes the dialog, clears the last
     * tender for sales and refunds (modes 0 and 2) and alerts. CLOSE and CLOSEVOID close it and
     * run finishSale or finishVoid. Any other text becomes the dialog content.
     */
    fun updateDialogMessage(msg:String, isErr: Boolean) {


        ePOSApplication.currentActivity.hideProgressText()
        ePOSApplication.currentActivity.runOnUiThread {
            // Before the first setupSalesDialog the dialog is not initialized, so messages go to
            // log and nothing else happens.
            if (this@CreditcardService4ValreFen::dialog.isInitialized) {
                // Refunds of an earlier tender (mode 3) and voids (mode 1) keep their tenders on
                // error.
                if(isErr) {
                    dialog.dismiss()
                    if(mode==2||mode==0) {
                        ePOSApplication.getCurrentOrder().clearLastTender()
                    }
                    EventBus.getDefault().post(OrderUIUpdateEvent());
                    alert(msg)
                }else {
                        if (msg == "CLOSE") {
                            dialog.dismiss()
                            finishSale()
                        }else if(msg=="CLOSEVOID"){
                            dialog.dismiss()
                            finishVoid()
                        }else {
                            // Underscores become spaces and the text is lower-cased with a capital
                            // first letter: "ABC_DEF" gives "Abc def". It replaces the dialog
                            // content only while the dialog is showing.
                            var msg2 = msg.replace("_", " ").toLowerCase().capitalize()
                            if (dialog.isShowing) {
                                msg2 = "\n    "+ StringUtil.centerAdjust("\n                   ${msg2.trim()}\n                    \n                    ".trimIndent(),30)+"\n"+
                                    StringUtil.centerAdjust("        Total :    "+ePOSApplication.currency.getDF().format(ordtotal), 30)+""

                                dialog.setContent(msg2)
                            }
                        }
                }

            } else {
                log(msg)
            }
        }
    }



}
