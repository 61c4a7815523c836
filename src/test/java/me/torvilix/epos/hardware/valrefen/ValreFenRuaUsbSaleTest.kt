package me.torvilix.epos.hardware.valrefen

import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.launcher.Launcher
import me.torvilix.epos.launcher.ShadowDexFile
import me.torvilix.epos.launcher.ShadowUtils
import me.torvilix.epos.standin.PrinterStandIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The valrefen card sale as the launcher's step set:CREDITCARDVENDOR=FCC sets it up: the card service's own USB scan
 * finds the RUA reader stand-in (its own process: the service and the reader's SDK keep their state in statics).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = ePOSApplication::class,
    shadows = [ShadowDexFile::class, ShadowUtils::class])
class ValreFenRuaUsbSaleTest {
    @Test
    fun cardSaleOnTheRuaReaderFoundOnUsb() {
        PrinterStandIn(0, File("target/printer-fcc-rua.txt").absoluteFile.also { it.delete() }).use { printer ->
            val app = Launcher()
            app.signIn { p ->
                p.putString("FCCSTORE", "S1").putString("FCCTERM", "T1").putString("FCCKEY", "secret")
                    .putString("FCCREG", "2").putString("FCCMERCHANT", "M1").putString("LP1", "127.0.0.1:" + printer.port)
            }
            app.steps("set:CREDITCARDVENDOR=FCC Burger Card")
            // the approved chip card the RUA reader read, on the card receipt of a £ till (its lines arrive one after another)
            app.waitFor { printer.printed(Charsets.ISO_8859_1).contains("APPROVED AMOUNT") }
            val slip = printer.printed(Charsets.ISO_8859_1)
            // The entry mode line is matched with its exact padding as printed. The slip is the
            // failure message.
            assertTrue(slip, slip.contains("APPROVED") && slip.contains("ENTRY MODE         :                CHIP"))
        }
    }
}
