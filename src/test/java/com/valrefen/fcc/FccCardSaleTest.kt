package com.valrefen.fcc

import android.os.Looper
import com.valrefen.binmap.BinMapParser
import com.valrefen.fcc.receipt.ReceiptConfig
import com.valrefen.fcc.receipt.ReceiptFormat
import com.valrefen.fcc.simple.CombinedPoiDeviceConnectionStatus
import com.valrefen.fcc.simple.FccCompositeLaneListener
import com.valrefen.fcc.simple.SimpleFccManager
import com.valrefen.logger.LogLevel
import com.valrefen.logger.Logger
import com.valrefen.network.freeway.FreewayApiFactory
import com.valrefen.network.freeway.FreewayConfig
import com.valrefen.network.freeway.OfflineUtils
import com.valrefen.network.freeway.callbacks.SafFreewayErrorCallbacks
import com.valrefen.network.freeway.interfaces.FreewayApi
import com.valrefen.network.saf.safdatabase.ReplayEngineFactory
import com.valrefen.network.freeway.saf.StoreAndForward
import com.valrefen.network.freeway.builders.RefundRequestBuilder
import com.valrefen.network.freeway.builders.RequestBuilder
import com.valrefen.network.freeway.builders.SaleRequestBuilder
import com.valrefen.network.freeway.models.InvoiceHeader
import com.valrefen.network.freeway.models.PurchaseTotals
import com.valrefen.network.freeway.saf.OfflineConfig
import com.valrefen.network.saf.safdatabase.StoreAndForwardFactory
import com.valrefen.network.standin.FreewayHostStandIn
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.SimpleLaneManager
import com.valrefen.upp.ip.UppIpDevice
import com.valrefen.upp.ip.UppIpDeviceProperties
import com.valrefen.upp.standin.UppReaderStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

/** A card sale through the kernel: UPP reader stand-in on lane 0, Freeway host stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // the app start (ePOSApplication) is another part
class FccCardSaleTest {
    /**
     * Prints kernel and device log lines at DEBUG and above to standard output; the same logger is
     * handed to the kernel and to the device.
     */
    private val logger = object : Logger(LogLevel.DEBUG) {
        override fun printLog(logLevel: LogLevel, message: String) = println("[fcc] $logLevel $message")
    }
    private lateinit var host: FreewayHostStandIn
    private lateinit var reader: UppReaderStandIn
    private lateinit var config: FreewayConfig
    private lateinit var manager: SimpleFccManager
    private lateinit var saf: StoreAndForward
    private lateinit var api: FreewayApi
    /**
     * The same OfflineConfig creates the store and later drives the replay, so both use the same
     * offline rules.
     */
    private val offline = OfflineConfig.Builder().build()

    @Before
    fun openLane() {
        val app = RuntimeEnvironment.getApplication()
        // The host starts first because its url goes into the config.
        host = FreewayHostStandIn().start()
        reader = UppReaderStandIn()
        config = FreewayConfig.builder().freewayServiceUrl(host.url()).storeID("S1").terminalID("T1").esKey("secret")
            .clientAppName("ExampleCo ePOS").clientAppVersion("1.1").clientAppUser("100").build()
        // Cleared before create so the api built next uses this test's store.
        FreewayApiFactory.clearInstance()
        ShadowStatFs.registerStats(app.filesDir, 262144, 262144, 262144) // free space the offline rules check
        saf = StoreAndForwardFactory.create(app, offline)
        api = FreewayApiFactory.create(saf, 5000)
        val kernel = FccKernel(app, api, SimpleLaneManager(1)).apply {
            logger = this@FccCardSaleTest.logger
            receiptConfig = ReceiptConfig().apply { receiptFormat = ReceiptFormat.UK; currencyCode = "GBP" }
            generalConfig = FccGeneralConfig()
            // The BIN map is read from a raw resource as text and parsed for the kernel.
            binMap = BinMapParser.parse(app.resources.openRawResource(R.raw.binmap).readBytes().decodeToString())
        }
        manager = SimpleFccManager(kernel, true)
        val lane = manager.getSingleLaneManager(0)
        lane.setListener(object : FccCompositeLaneListener {
            override fun onConnectionStatusChanged(connectionStatus: CombinedPoiDeviceConnectionStatus) {
                // Opens the lane once the device reports it is connected; the open check avoids a
                // second open after the lane is already open.
                if (connectionStatus.connected && !connectionStatus.open) lane.driver?.openLane()
            }
            override fun onProgressMessageChanged(poiDeviceProgressMessage: PoiDeviceProgressMessage?) {}
            override fun onCurrentTransactionChanged(transactionUuid: UUID?) {}
        })
        // The reader listens on a local port, which the UppIpDevice reaches at 127.0.0.1.
        manager.attachLane(UppIpDevice(UppIpDeviceProperties("127.0.0.1", reader.port.toString()), logger))
        // Blocks until the listener above has opened the lane.
        waitFor { lane.isOpen }
    }

    @After
    fun close() {
        reader.close()
        host.stop()
        // Cleared again so that no instance from this test is left for the next one.
        FreewayApiFactory.clearInstance()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Gives each condition up to 30 seconds.
        val end = System.currentTimeMillis() + 30000
        while (!condition() && System.currentTimeMillis() < end) {
            // Robolectric holds main-looper work until the looper is idled, so callbacks posted
            // there run only at this point.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // Checked once more after the loop so that a timeout fails the test instead of passing
        // silently.
        assertTrue("condition reached in time", condition())
    }

    /**
     * A sale of the given amount, using this test's config, under invoice 42.
     */
    private fun sale(amount: String): Any = run(SaleRequestBuilder().config(config)
        .purchaseTotals(PurchaseTotals.builder().chargeAmount(BigDecimal(amount)).build())
        .invoiceHeader(InvoiceHeader.builder().invoiceNumber("42").build()))

    private fun run(builder: RequestBuilder, safCallbacks: SafFreewayErrorCallbacks? = null): Any {
        waitFor { manager.kernel.isBusy(0) == null } // the lane is released just after the last answer
        // A thread-safe queue collects whichever of onSuccess or onFailure is called.
        val results = LinkedBlockingQueue<Any>()
        manager.getSingleLaneManager(0).runTransaction(builder.build(), builder.url(), FccCallbacks(object : FccResponseCallback {
            override fun onSuccess(response: FccSuccessResponse) { results.add(response) }
            override fun onFailure(response: FccFailureResponse) { results.add(response) }
        }, safCallbacks))
        waitFor { results.isNotEmpty() }
        // Returns the first response; callers cast it to the type they expect, so the wrong
        // outcome fails with a ClassCastException.
        return results.poll()!!
    }

    @Test
    fun cardSaleApprovedWithReceiptAndDeclinedOverTheLimit() {
        // 12.50 is expected to be approved, with an APPROVED line and an amount line ending in
        // £12.50 on the UK-format receipt set on the kernel.
        val approved = sale("12.50") as FccSuccessResponse
        assertEquals(FccDecision.ACCEPT, approved.decision())
        val receipt = approved.result.receipt!!.printList()
        assertTrue(receipt.any { it.trim() == "APPROVED" })
        assertTrue(receipt.any { it.startsWith("APPROVED AMOUNT") && it.trimEnd().endsWith("£12.50") })

        // 1500.00 is expected to come back as a failure with error code 203.
        val declined = sale("1500.00") as FccFailureResponse
        assertEquals(203, declined.errorCode())
    }

    @Test
    fun cardRefund() {
        val refund = run(RefundRequestBuilder().config(config)
            .purchaseTotals(PurchaseTotals.builder().chargeAmount(BigDecimal("5.00")).build())
            .invoiceHeader(InvoiceHeader.builder().invoiceNumber("43").build())) as FccSuccessResponse
        assertEquals(FccDecision.ACCEPT, refund.decision())
        // The host keeps the request bodies it received; the refund is expected to reach
        // ccCreditService.
        assertTrue(host.requests.last().contains("ccCreditService"))
        // The receipt needs a line that starts with * and names RETURN.
        assertTrue(refund.result.receipt!!.printList().any { it.contains("RETURN") && it.startsWith("*") })
    }

    @Test
    fun hostDownSaleIsStoredThenReplayed() {
        sale("10.00") // offline approval needs an earlier online one
        // Waits until the store has recorded the time of a successful online request.
        waitFor { saf.safMetadata.lastSuccessfulOnlineRequestTimestamp != -1L }
        host.stop()
        // With the host stopped and SafFreewayErrorCallbacks given, the sale is expected to
        // succeed as an offline request and leave one record pending replay.
        val stored = run(SaleRequestBuilder().config(config)
            .purchaseTotals(PurchaseTotals.builder().chargeAmount(BigDecimal("20.00")).build())
            .invoiceHeader(InvoiceHeader.builder().invoiceNumber("44").build()), SafFreewayErrorCallbacks()) as FccSuccessResponse
        assertTrue(OfflineUtils.isOfflineRequest(stored.result.res))
        waitFor { saf.safRecordCounts.pendingReplay == 1 }

        host.start()
        // The SAF store and the replay engine outlive a test in this JVM (static): start afresh, as on
        // a device that has not replayed in the last minutes.
        ReplayEngineFactory::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // The method takes a primitive long, hence java.lang.Long.TYPE in the lookup.
        saf.safMetadata.javaClass.getMethod("updateLastSafReplayTimestamp", java.lang.Long.TYPE)
            .apply { isAccessible = true }.invoke(saf.safMetadata, 0L)
        // A fresh engine is built against this test's api and replays using the same
        // OfflineConfig.
        ReplayEngineFactory.create(RuntimeEnvironment.getApplication(), api).playOfflineRequests(offline)
        // The pending count is checked right after the call returns, with no wait.
        assertEquals(0, saf.safRecordCounts.pendingReplay)
        // The host's last request must carry the stored amount of 20.00.
        assertTrue(host.requests.last().contains("<chargeAmount>20.00</chargeAmount>"))
    }
}
