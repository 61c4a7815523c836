package me.torvilix.epos.connect.fiskaly

import kotlinx.coroutines.runBlocking
import me.torvilix.epos.connect.fiskaly.data.ApiKey
import me.torvilix.epos.connect.fiskaly.data.client.register.EMPTYBODY
import me.torvilix.epos.connect.fiskaly.data.client.register.SN
import me.torvilix.epos.data.Order
import me.torvilix.epos.data.OrderTender
import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.function.funcs.MediaTypeHKFunction
import me.torvilix.epos.launcher.Launcher
import me.torvilix.epos.standin.FiskalyStandIn
import me.torvilix.epos.standin.PrinterStandIn
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.UUID

/**
 * J28 from the order screen: with the setting FISKALY, a closed cash sale is signed by fiskaly
 * (SaveOrderTask, FISManager.tx), the TSE signature kept on the order and printed on its invoice (HK); a refused key
 * leaves the service's refusal on the order. FiskalySigningTest covers the API calls themselves.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = ePOSApplication::class,
    shadows = [me.torvilix.epos.launcher.ShadowDexFile::class, me.torvilix.epos.launcher.ShadowUtils::class])
class FiskalySaleTest {
    private val app = Launcher()
    private var tssSerial: String? = null

    companion object {
        val out = File("target/fiskaly-printer-out.txt").absoluteFile
        val fiskaly = FiskalyStandIn(0, "key", "secret")
        val printer = PrinterStandIn(0, out)

        @JvmStatic
        @AfterClass
        fun stop() {
            fiskaly.close()
            printer.close()
        }
    }

    private fun sale(secret: String): Order {
        app.signIn { p ->
            p.putBoolean("FISKALY", true).putString("FISKALYURL", "http://127.0.0.1:${fiskaly.port}/")
                .putString("LP1", "127.0.0.1:${printer.port}").putString("PJOBH", "HK")
        }
        // the terminal's fiskaly key, TSS and client (a TSS and client made as FISManager makes them)
        APIBody.api_key = "key"
        APIBody.api_secret = "secret"
        APIBody.auth = null
        runBlocking {
            APIBody.auth = FISAPIHelper.apiAuthService.authenticate(ApiKey("key", "secret")).access_token
            APIBody.tss_id = UUID.randomUUID().toString()
            APIBody.client_id = UUID.randomUUID().toString()
            tssSerial = com.alibaba.fastjson.JSON.parseObject(FISAPIHelper.apiService.createTSS(APIBody.tss_id, EMPTYBODY()))
                .getString("serial_number")
            FISAPIHelper.apiService.createClient(APIBody.tss_id, APIBody.client_id, SN())
        }
        APIBody.api_secret = secret
        if (secret != "secret") APIBody.auth = null
        app.step("Burger")
        val order = ePOSApplication.getCurrentOrder()
        order.orderTenders.add(OrderTender().apply { payID = 1L; name = "Cash"; isTender = true; total = 9.95 })
        MediaTypeHKFunction().closeAndSave()
        app.waitFor { order.response != null && order.response.isNotEmpty() }
        return order
    }

    @Test
    fun aSaleIsSigned() {
        val order = sale("secret")
        assertTrue(order.response, order.response.contains("\"signature\""))
        // the invoice printed after signing (HK receipt) carries the TSE signature
        val value = com.alibaba.fastjson.JSON.parseObject(order.response).getJSONObject("signature").getString("value")
        app.waitFor { Launcher.log().contains("<b>TSE-Signatur</b></span><span class='f1 kv tf25'><b>$value") }
        // and the serial number of the TSS that signed it
        assertTrue(Launcher.log().contains("<b>TSE-Seriennummer</b></span><span class='f1 kv tf25'><b>${tssSerial!!}"))
    }

    @Test
    fun aRefusedKeyLeavesTheRefusalOnTheOrder() {
        val order = sale("wrong")
        assertTrue(order.response, order.response.contains("401"))
    }
}
