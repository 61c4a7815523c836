package me.torvilix.epos.hardware.valrefen

import android.preference.PreferenceManager
import com.valrefen.fcc.receipt.ReceiptConfig
import com.valrefen.fcc.receipt.ReceiptFormat
import com.valrefen.logger.LogLevel
import com.valrefen.network.standin.FreewayHostStandIn
import com.valrefen.upp.ip.UppIpDevice
import com.valrefen.upp.ip.UppIpDeviceProperties
import com.valrefen.upp.standin.UppReaderStandIn
import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.data.DataSource
import me.torvilix.epos.data.Media
import me.torvilix.epos.data.Order
import me.torvilix.epos.function.FunctionManager
import me.torvilix.epos.hardware.CreditcardManager
import me.torvilix.epos.launcher.Launcher
import me.torvilix.epos.launcher.ShadowDexFile
import me.torvilix.epos.launcher.ShadowUtils
import me.torvilix.epos.standin.PrinterStandIn
import me.torvilix.epos.ui.activity.ScreenShowActivity
import me.torvilix.epos.ui.adapter.OrderListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Card payment through the valrefen FCC stack as the app joins it: the settings select the terminal (CREDITCARDVENDOR
 * FCC, FCCSTORE/FCCTERM/FCCKEY/FCCREG/FCCMERCHANT), the UPP reader stand-in is on lane 0, the Freeway host stand-in
 * answers (under 1000.00 approved, else 203), the receipt printer stand-in is LP1. The jobs share one start.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = ePOSApplication::class,
    shadows = [ShadowDexFile::class, ShadowUtils::class])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ValreFenCardJobsTest {
    /**
     * These are held for the whole class: one host, one reader and one printer. signedIn limits
     * the boot and the lane attach to the first start.
     */
    companion object {
        val host: FreewayHostStandIn = FreewayHostStandIn().start()
        val reader = UppReaderStandIn()
        /**
         * The file is deleted once, at class load, so printed() holds every slip of this class's
         * jobs in turn, not just the current job's.
         */
        val printer = PrinterStandIn(0, File("target/printer-fcc.txt").absoluteFile.also { it.delete() })
        var signedIn = false
        /** where the kernel's store and forward keeps its data (the files of the app that booted it) */
        var storage: File? = null
    }

    private val app = Launcher()
    private val service get() = CreditcardService4ValreFen.getMyInstance()
    private val card: Media get() = DataSource.getAllMedias().values.first { it.Name == "Card" }

    /** The settings, the app's start and sign-in; the card service boots on the first card media use. */
    private fun start() {
        // Kept from the first start: the files folder of the app that booted the kernel, which
        // later starts keep using.
        if (storage == null) storage = RuntimeEnvironment.getApplication().filesDir
        // The three counts are 262144 blocks each, so the whole volume reads as free and
        // available.
        ShadowStatFs.registerStats(storage, 262144, 262144, 262144) // free space the offline rules check
        app.signIn { p ->
            p.putString("CREDITCARDVENDOR", "FCC").putString("FCCSTORE", "S1").putString("FCCTERM", "T1")
                .putString("FCCKEY", "secret").putString("FCCREG", "2").putString("FCCMERCHANT", "M1")
                .putString("LP1", "127.0.0.1:" + printer.port)
        }
        // The service and its lane outlive a job, so later starts only wait for lane 0 to be open
        // again.
        if (!signedIn) {
            // no setting feeds the Freeway URL: the field is pointed at the host stand-in
            service.SERVICE_URL = host.url().toString()
            // getCS boots the card service. It comes after SERVICE_URL is set and before a lane is
            // attached to it.
            CreditcardManager.getCM().getCS(card)
            // what the service's device callbacks do for a reader found (it scans USB only)
            service.simpleFccManager.attachLane(UppIpDevice(UppIpDeviceProperties("127.0.0.1", reader.port.toString()),
                PoiLogger(LogLevel.DEBUG)))
            signedIn = true
        }
        waitFor { service.simpleFccManager.getSingleLaneManager(0).isOpen }
        ePOSApplication.qty = "" // the keyed amount of an earlier sale: the card service leaves it set
    }

    /**
     * Idles the main looper every 50 ms for up to 40 s. The final check fails with the whole log
     * of this start.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 40000
        while (!condition() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        assertTrue("condition reached in time; log:\n" + Launcher.log(), condition())
    }

    /** Rings up a burger and pays the amount by card as the media's pay dialog does (amount in hundredths). */
    private fun cardSale(amount: String? = null): Order {
        app.step("Burger")
        val order = ePOSApplication.getCurrentOrder()
        // Amounts are in hundredths: a balance of 1.15 gives "115". The value is rounded because
        // 1.15 * 100 is 114.99999999999999 as a double, and truncating would give 114.
        ePOSApplication.qty = amount ?: Math.round(order.balance * 100).toString()
        CreditcardManager.getCM().postSales(card, 1.0, ePOSApplication.currentActivity)
        return order
    }

    @Test
    fun a_kernelBootsAndConnectsALane() {
        start()
        assertTrue(service.simpleFccManager.getSingleLaneManager(0).hasDeviceAttached())
        assertTrue(service.replayEngine != null)
    }

    @Test
    fun b_cardSaleApprovedClosesTheOrderAndPrintsBothReceiptFormats() {
        start()
        // Taken before the sales. The US receipt config put on it below stays on the kernel, so
        // every later job prints US/Canada receipts.
        val kernel = service.fccFileUpdater.kernel
        // the till's receipt layout and currency (a £ till: the UK layout, no "$")
        val uk = cardSale()
        waitFor { uk.balance == 0.0 && uk.lastTender?.sn?.startsWith("AC:") == true && uk.isClosed == true }
        waitFor { printer.printed(Charsets.ISO_8859_1).contains("APPROVED AMOUNT") }
        assertTrue(!printer.printed(Charsets.ISO_8859_1).contains("$"))
        // the same sale under the US/Canada format
        start()
        kernel.receiptConfig = ReceiptConfig().apply { receiptFormat = ReceiptFormat.US; currencyCode = "USD" }
        val us = cardSale()
        waitFor { us.lastTender?.sn?.contains("RD:") == true }
        waitFor { printer.printed(Charsets.ISO_8859_1).contains("TOTAL:") }
        // the tender takes the card's name from the receipt's CARD TYPE line (a US/Canada receipt line)
        assertEquals("VISA CREDIT", us.lastTender.name)
    }

    @Test
    fun c_cardSaleDeclined() {
        start()
        // 150000 hundredths is 1500.00, above the 1000.00 the host approves, so it answers 203.
        val order = cardSale("150000")
        waitFor { Launcher.log().contains("ErrorCode: 203") }
        assertTrue(order.orderTenders.isEmpty() || order.balance > 0)
    }

    /** Card Refund: nothing selected, the code's message; the sale's tender selected, the host refunds that sale, the tender comes off */
    @Test
    fun d_cardRefund() {
        start()
        val order = cardSale()
        waitFor { order.lastTender?.sn?.contains("MR:") == true }
        val sale = order.lastTender
        // The request count before the taps. The refund without a selection must not add to it.
        val asked = host.requests.size
        app.step("Card Refund")
        assertTrue(Launcher.log().contains("Please Select Item First!") && host.requests.size == asked)
        val list = (ePOSApplication.currentActivity as ScreenShowActivity).ola as OrderListAdapter
        // Selects the list position whose item is the sale's tender object itself. first throws if
        // the tender is not listed.
        ePOSApplication.selectedPositions.add((0 until list.itemCount).first { list.getItem(it) === sale })
        app.step("Card Refund")
        waitFor { host.requests.last().contains("ccCreditService") && !order.orderTenders.contains(sale) }
        // The serial holds ";"-ended fields. From "AC:a;RD:r1;MR:m1;", the request must carry
        // "r1", and "m1" as an element's whole content.
        assertTrue(host.requests.last().contains(sale.sn.substringAfter("RD:").substringBefore(";")))
        assertTrue(host.requests.last().contains(">" + sale.sn.substringAfter("MR:").substringBefore(";") + "<"))
        waitFor { Launcher.log().contains("Refund Card Payment Success!") }
        // the host refunds that sale's amount
        assertTrue(service.txresponse, service.txresponse.contains("<amount>" + "%.2f".format(sale.total) + "</amount>"))
    }

    /** Card X and Card Reprint: the service has no such command, its message; the host is not asked */
    @Test
    fun h_cardReportAndReprintAreNotSupported() {
        start()
        val asked = host.requests.size
        app.steps("Card_X Card_Reprint")
        // Kotlin's split keeps a trailing empty part, so parts minus one counts each message even
        // at the log's end. Two messages give 3 parts.
        assertEquals(2, Launcher.log().split("Functions Not Supported!").size - 1)
        assertEquals(asked, host.requests.size)
    }

    @Test
    fun e_hostDownSaleIsStoredShownThenReplayed() {
        start()
        host.stop()
        // 995 hundredths is 9.95, under the approval limit. Only the stopped host makes it go
        // offline.
        val order = cardSale("995")
        waitFor { order.getStatusBit(Order.STATUS_FCC_OFFLINE) }
        FunctionManager.getInstance().getFunction(20104).execute(null, null) // FCC SAF status
        waitFor { Launcher.log().contains("engine is null false") }
        host.start()
        // as on a device whose replay timer has run out since the last replay
        val meta = service.replayEngine.javaClass.getDeclaredField("safMetadata").apply { isAccessible = true }.get(service.replayEngine)
        // A last replay at 0 ms puts any replay interval in the past, so startPlay replays at
        // once.
        meta.javaClass.getMethod("updateLastSafReplayTimestamp", java.lang.Long.TYPE).apply { isAccessible = true }.invoke(meta, 0L)
        FCCSAFPlay.getInstance().startPlay()
        // The stored sale reaches the host with the order id as its invoice number.
        waitFor { host.requests.any { it.contains("<invoiceNumber>" + order.id + "</invoiceNumber>") } }
    }

    @Test
    fun f_fccMaintain() {
        start()
        FunctionManager.getInstance().getFunction(20103).execute(null, null)
        waitFor { Launcher.log().contains("meaintainece executed") }
    }

    @Test
    fun g_palPackageIsParsedVerifiedAndApplied() {
        start()
        // /sdcard is the host folder of that name (Launcher.SDCARD).
        File("/sdcard/fcc").mkdirs()
        ZipOutputStream(FileOutputStream("/sdcard/fcc/update.zip")).use { out ->
            out.putNextEntry(ZipEntry("manifest.dat"))
            // The log check below looks for the NAME given here.
            out.write("NAME=EmvTables\nVERSION=1.2.0.0\nDESCRIPTION=test tables\nENDHEADER\nNOP\nAPPLY\n".toByteArray())
            out.putNextEntry(ZipEntry("verify.dat"))
            out.write("NAME=EmvTables\nVERSION=1.2.0.0\nverifyversion 15.0.12\n".toByteArray())
        }
        FunctionManager.getInstance().getFunction(20102).execute(null, null) // Card PAL
        waitFor { Launcher.log().contains("applied") }
        assertTrue(Launcher.log().contains("EmvTables"))
    }
}
