/*
 * Checks fcc's rules without a device. Receipts are built from host XML responses, DCC rates are
 * read from such responses, config files are saved through FccConfigManager and
 * AtomicConfigFileManager, and PAL manifests are parsed from in-memory files. The response helper
 * deserializes XML with ScrubbingSerializer. receipt then converts the result with
 * FreewayToHostResponseConverter into a FinalPaymentResult and formats it with a bin map loaded
 * from the raw resources. Each test builds its own inputs, and the config tests use the app's
 * files directory.
 */
package com.valrefen.fcc

import android.net.Uri
import com.valrefen.binmap.BinMapParser
import com.valrefen.fcc.config.AtomicConfigFileManager
import com.valrefen.fcc.config.FccConfigManager
import com.valrefen.fcc.config.FccConfigType
import com.valrefen.fcc.pal.PalFileHelper.PalFile
import com.valrefen.fcc.pal.engine.PalCommand
import com.valrefen.fcc.pal.parser.PalManifestParser
import com.valrefen.fcc.receipt.ReceiptConfig
import com.valrefen.fcc.receipt.ReceiptFormat
import com.valrefen.fcc.receipt.ReceiptUtil
import com.valrefen.logger.LogLevel
import com.valrefen.logger.Logger
import com.valrefen.network.freeway.ScrubbingSerializer
import com.valrefen.network.freeway.TransactionResponse
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.FinalPaymentResult
import com.valrefen.poilib.OfflineApprovalRule
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PaymentTransactionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.FileNotFoundException
import java.io.StringReader
import java.math.BigDecimal

/** Receipts, DCC rates, config files and PAL manifests, through fcc's own classes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // the app start (ePOSApplication) is another part
class FccRulesTest {

    private val logger = object : Logger(LogLevel.INFO) {
        override fun printLog(logLevel: LogLevel, message: String) = println("[fcc] $logLevel $message")
    }
    /**
     * A getter, so each use reads the application of the test now running rather than one captured
     * when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Parses the XML into the same TransactionResponse type the network layer returns, so these
     * tests start from what a host would send.
     */
    private fun response(xml: String): TransactionResponse =
        ScrubbingSerializer.getInstance().deserialize(TransactionResponse::class.java, StringReader(xml))

    /**
     * An accepted sale of 12.50 with matching auth and capture replies and auth code A1B2C3; the
     * receipt tests look for these values on the printed lines.
     */
    private val approvedSale = """<SubmitResponse><SubmitResult><requestID>R1</requestID><decision>ACCEPT</decision><reasonCode>100</reasonCode>
        <ccAuthReply><reasonCode>100</reasonCode><amount>12.50</amount><authorizationCode>A1B2C3</authorizationCode></ccAuthReply>
        <ccCaptureReply><reasonCode>100</reasonCode><amount>12.50</amount></ccCaptureReply></SubmitResult></SubmitResponse>"""

    private fun receipt(res: TransactionResponse, format: ReceiptFormat, currency: String): List<String> {
        // The payment carries 12.50 and zero as its amounts, a SALE with no fallback; its host
        // result is derived from the XML with OfflineApprovalRule.NONE.
        val payment = FinalPaymentResult(
            PaymentData(null, null, BigDecimal("12.50"), BigDecimal.ZERO, FallbackMode.NoFallback, PaymentTransactionType.SALE, null),
            FreewayToHostResponseConverter.convert(res, OfflineApprovalRule.NONE), null, "en")
        // The bin map is read from the raw resource and parsed from its text on every call.
        val binMap = BinMapParser.parse(app.resources.openRawResource(R.raw.binmap).readBytes().decodeToString())
        val config = ReceiptConfig().apply { receiptFormat = format; currencyCode = currency; header = "THE TEST SHOP" }
        // printList gives the receipt as a list of lines, which the tests match by content and by
        // length.
        return ReceiptUtil.getReceiptFormatter(FccReceiptData(null, res, payment, binMap, -1, "en"), config).printList()
    }

    @Test
    fun receiptsAreLaidOutByBothFormatters() {
        val uk = receipt(response(approvedSale), ReceiptFormat.UK, "GBP")
        assertTrue(uk.any { it.trim() == "THE TEST SHOP" })
        assertTrue(uk.any { it.contains("PURCHASE") && it.startsWith("*") })
        assertTrue(uk.any { it.trim() == "APPROVED" })
        assertTrue(uk.any { it.startsWith("AUTH CODE") && it.trimEnd().endsWith("A1B2C3") })
        // With GBP the amount carries the pound sign, and with USD below the same 12.50 prints as
        // $12.50, so the currency code picks the symbol.
        assertTrue(uk.any { it.startsWith("APPROVED AMOUNT") && it.trimEnd().endsWith("£12.50") })
        // No width is set in receipt, so both formats are held to 40 columns here.
        assertTrue("every line within the width", uk.all { it.length <= 40 })

        val us = receipt(response(approvedSale), ReceiptFormat.US, "USD")
        assertTrue(us.any { it.startsWith("TOTAL:") && it.trimEnd().endsWith("$12.50") })
        assertTrue(us.any { it.startsWith("AUTH CODE:") && it.contains("A1B2C3") })
        assertTrue(us.all { it.length <= 40 })
    }

    @Test
    fun declinedReceiptSaysDeclinedAndHasNoAuthCode() {
        // A REJECT with reason 203 and no authorizationCode element.
        val declined = response("""<SubmitResponse><SubmitResult><decision>REJECT</decision><reasonCode>203</reasonCode>
            <ccAuthReply><reasonCode>203</reasonCode><amount>12.50</amount></ccAuthReply></SubmitResult></SubmitResponse>""")
        val us = receipt(declined, ReceiptFormat.US, "USD")
        assertTrue(us.any { it.trim() == "DECLINED" })
        // Without an auth code the line still prints, with six asterisks where the code would be.
        assertTrue(us.any { it.startsWith("AUTH CODE:") && it.trimEnd().endsWith("******") })
    }

    @Test
    fun dccRatesComeFromAnAcceptedDccReply() {
        // The rate and foreign amount are compared as BigDecimal and the margin as text, so 3.5
        // must read back exactly as written.
        val rates = FccDccRates(response("""<SubmitResponse><SubmitResult><decision>ACCEPT</decision><reasonCode>100</reasonCode>
            <dccReply><supported>Y</supported><margin>3.5</margin><rate>1.1725</rate><foreignAmount>14.66</foreignAmount>
            <foreignCurrency>978</foreignCurrency><foreignCurrencyAlpha>EUR</foreignCurrencyAlpha></dccReply></SubmitResult></SubmitResponse>"""), null)
        assertTrue(rates.isSupported)
        assertEquals(BigDecimal("1.1725"), rates.rate)
        assertEquals("3.5", rates.margin)
        assertEquals("EUR", rates.foreignCurrencyAlpha)
        assertEquals(BigDecimal("14.66"), rates.foreignAmount)

        // a rejected reply or one not supported gives no DCC, and no response at all neither
        assertFalse(FccDccRates(response("<SubmitResponse><SubmitResult><decision>REJECT</decision><dccReply><supported>Y</supported></dccReply></SubmitResult></SubmitResponse>"), null).isSupported)
        assertFalse(FccDccRates(response("<SubmitResponse><SubmitResult><decision>ACCEPT</decision><dccReply><supported>N</supported></dccReply></SubmitResult></SubmitResponse>"), null).isSupported)
        assertFalse(FccDccRates(null, null).isSupported)
    }

    @Test
    fun configFilesAreWrittenAtomicallyAndReadBack() {
        // Saved through one manager and read through a fresh one, so the values must come from the
        // file, not from memory.
        FccConfigManager(app, logger).receiptConfig.save(ReceiptConfig().apply {
            receiptFormat = ReceiptFormat.UK; width = 32; footer = "Thank you"
        })
        val read = FccConfigManager(app, logger).receiptConfig.get()!!
        assertEquals(ReceiptFormat.UK, read.receiptFormat)
        assertEquals(32, read.width)
        assertEquals("Thank you", read.footer)
        // nothing saved yet: the default, not null
        assertEquals(ReceiptFormat.US, FccConfigManager(app, logger, "other").receiptConfig.get()!!.receiptFormat)
    }

    @Test
    fun aHalfWrittenConfigIsDroppedAndAFinishedOneRecovered() {
        // getTempWriteFile, getTempFile and getFile are the three paths that the recovery rules
        // below depend on.
        val files = AtomicConfigFileManager(app)
        // the write began on a fresh config (marker set) and never finished: nothing is read
        files.getTempWriteFile(FccConfigType.OFFLINE).writeText("half")
        // getBytes meets the unfinished write, returns null and leaves no temp file behind.
        assertNull(files.getBytes(FccConfigType.OFFLINE))
        assertFalse(files.getTempFile(FccConfigType.OFFLINE).exists())

        // the temp file was complete (marker gone) but the swap was cut short: it becomes the config
        files.getTempFile(FccConfigType.OFFLINE).writeText("whole")
        // Reading completes the interrupted swap: the temp content is returned and the config file
        // exists afterwards.
        assertEquals("whole", String(files.getBytes(FccConfigType.OFFLINE)!!))
        assertTrue(files.getFile(FccConfigType.OFFLINE).exists())

        // only the temp file may be swapped in
        try {
            // Passing the receipt config file instead of the temp file throws
            // IllegalArgumentException.
            files.swapConfig(FccConfigType.OFFLINE, files.getFile(FccConfigType.RECEIPT))
            fail("swap of another file accepted")
        } catch (expected: IllegalArgumentException) {
        }
    }

    /**
     * The size is the text's length, which equals its byte count only for ASCII; every text used
     * here is ASCII, and the stream is made anew on each open.
     */
    private fun palFile(name: String, text: String) = PalFile(name, text.length.toLong()) { text.byteInputStream() }

    @Test
    fun palManifestHeadersCommandsAndHashes() {
        // A comment line, four headers, ENDHEADER, then three commands; the package below places
        // the IFILE source under pkg/ next to the manifest.
        val manifestText = "# tables\nNAME=Emv_Tables\nVERSION=2.0.1.7\nVARIANT=uk\nTIMEOUT=90\nENDHEADER\n" +
            "IFILE cfg/emv.xml EMVCONTACT.XML -driver=pax -minver=0100\nCONFIG volume 7\nAPPLY\n"
        val uri = Uri.parse("file:///sdcard/fcc/update.zip")
        val manifest = PalManifestParser.buildManifest(app,
            listOf(palFile("pkg/manifest.dat", manifestText), palFile("pkg/cfg/emv.xml", "<emv/>")), uri, logger)
        assertEquals("Emv_Tables", manifest.name)
        assertEquals("2.0.1.7", manifest.version.toString())
        assertEquals("uk", manifest.variant)
        // TIMEOUT is read as an int.
        assertEquals(90, manifest.timeout)
        // the hash is the SHA-256 of manifest.dat, in upper-case hex
        assertEquals(java.security.MessageDigest.getInstance("SHA-256").digest(manifestText.toByteArray())
            .joinToString("") { "%02X".format(it) }, manifest.hash)

        // The IFILE line becomes a FileWrite, with -driver and -minver parsed into its options.
        val write = manifest.commands[0] as PalCommand.FileWrite
        assertEquals("cfg/emv.xml", write.sourceFile.fileName) // relative to the manifest's folder
        assertEquals("EMVCONTACT.XML", write.targetFileName)
        assertEquals("pax", write.options.driver)
        // -minver=0100 compares as a number: 000120 is 120 and passes, while 0010 is 10 and fails.
        assertTrue(write.options.isValidForFirmwareVersion("000120"))
        assertFalse(write.options.isValidForFirmwareVersion("0010"))
        assertFalse(write.options.isValidForFirmwareVersion("99")) // 99 is below 100, though "99" > "100" as text
        assertEquals(PalCommand.Config("volume", "7", write.activationMethod.let { (manifest.commands[1] as PalCommand.Config).activationMethod }),
            manifest.commands[1])
        // APPLY parses to the Apply object, compared by equality.
        assertEquals(PalCommand.Apply, manifest.commands[2])

        // a command naming a file the package lacks, a scheduled manifest and a bad name are refused
        for (bad in listOf("NAME=A\nVERSION=1.0.0.0\nIFILE missing.bin\n", "NAME=A\nVERSION=1.0.0.0\nSCHEDULED=1\nNOP\n",
                "NAME=A-B\nVERSION=1.0.0.0\nNOP\n")) {
            try {
                // Either exception type passes; which one a given manifest raises is not checked.
                PalManifestParser.buildManifest(app, listOf(palFile("manifest.dat", bad)), uri, logger)
                fail("accepted: $bad")
            } catch (expected: FileNotFoundException) {
            } catch (expected: IllegalArgumentException) {
            }
        }
    }
}
