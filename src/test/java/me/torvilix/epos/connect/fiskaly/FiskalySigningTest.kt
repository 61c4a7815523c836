package me.torvilix.epos.connect.fiskaly

import kotlinx.coroutines.runBlocking
import me.torvilix.epos.connect.fiskaly.data.ApiKey
import me.torvilix.epos.connect.fiskaly.data.client.register.EMPTYBODY
import me.torvilix.epos.connect.fiskaly.data.client.register.SN
import me.torvilix.epos.connect.fiskaly.data.tx.PayType
import me.torvilix.epos.connect.fiskaly.data.tx.Receipt
import me.torvilix.epos.connect.fiskaly.data.tx.Standard_v1
import me.torvilix.epos.connect.fiskaly.data.tx.TxFinishState
import me.torvilix.epos.connect.fiskaly.data.tx.TxState
import me.torvilix.epos.connect.fiskaly.data.tx.VATType
import me.torvilix.epos.connect.fiskaly.data.tx.request.Schema
import me.torvilix.epos.standin.FiskalyStandIn
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.UUID

/** J28: a sale signed by fiskaly through the app's FiskalyAPI, against the stand-in on this machine. */
class FiskalySigningTest {
    private val standIn = FiskalyStandIn(0, "key", "secret")

    private fun api(): FiskalyAPI {
        // APIBody.auth is read when each request is sent, not when the client is built, so a token
        // stored later still goes out; while it is null no header is added, as for the
        // authenticate calls.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val req = chain.request().newBuilder()
            APIBody.auth?.let { req.addHeader("Authorization", "Bearer $it") }
            chain.proceed(req.build())
        }.build()
        // Scalars comes before Gson because Retrofit asks its converters in order and Gson accepts
        // any type, so plain strings would otherwise be parsed as JSON.
        return Retrofit.Builder().baseUrl("http://127.0.0.1:${standIn.port}/").client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(FiskalyAPI::class.java)
    }

    @After
    fun stop() {
        APIBody.auth = null
        standIn.close()
    }

    @Test
    fun aSaleIsSignedWithACountedSignatureAndAWrongKeyIsRefused() = runBlocking {
        val api = api()
        try {
            api.authenticate(ApiKey("key", "wrong"))
            fail("a wrong secret must be refused")
        } catch (e: HttpException) {
            assertEquals(401, e.code())
        }
        // From here on every call carries this token as a Bearer header through the interceptor.
        APIBody.auth = api.authenticate(ApiKey("key", "secret")).access_token
        APIBody.tss_id = UUID.randomUUID().toString()
        APIBody.client_id = UUID.randomUUID().toString()
        api.createTSS(APIBody.tss_id, EMPTYBODY())
        api.createClient(APIBody.tss_id, APIBody.client_id, SN())

        // The counter rises by one for each finished transaction on the same client: 1 after the
        // first, 2 after the second.
        for (expected in 1..2) {
            val txId = api.startTx(TxState("ACTIVE", APIBody.client_id), APIBody.tss_id, UUID.randomUUID().toString()).get_id()
            val receipt = Receipt()
            receipt.amounts_per_vat_rate.add(VATType().apply { amount = "12.50" })
            receipt.amounts_per_payment_type.add(PayType().apply { payment_type = "CASH"; amount = "12.50" })
            val schema = Schema()
            schema.standard_v1 = Standard_v1().apply { setReceipt(receipt) }
            val done = api.finishTx(TxFinishState(schema), APIBody.tss_id, txId)
            assertEquals(expected.toFloat(), done.signature.counter)
            assertTrue(done.qr_code_data.contains(APIBody.tss_id))
        }
        try {
            api.startTx(TxState("ACTIVE", "unknown"), APIBody.tss_id, UUID.randomUUID().toString())
            fail("an unknown client must be refused")
        } catch (e: HttpException) {
            assertEquals(400, e.code())
        }
    }

    @Test
    fun theTokensClaimsAreRead() = runBlocking {
        val claims = api().authenticate(ApiKey("key", "secret")).access_token_claims
        assertEquals("TEST", claims?.env)
        assertTrue(claims?.organization_id?.isNotEmpty() == true)
    }
}
