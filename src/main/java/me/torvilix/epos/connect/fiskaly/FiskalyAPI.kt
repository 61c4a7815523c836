/*
 * Declares the Retrofit endpoints of the remote signing API: token authentication, TSS creation
 * and state change, admin login and PIN change, client registration and listing, and the
 * transaction lifecycle. All calls are suspend functions, so they run inside coroutines and throw
 * on failure instead of returning an error value. startTx and finishTx PUT to the same transaction
 * path, with tx_revision 1 and then 2. The transaction is created under a caller-chosen guid and
 * closed with a second revision that carries the receipt schema.
 */
package me.torvilix.epos.connect.fiskaly

import me.torvilix.epos.connect.fiskaly.data.ApiKey
import me.torvilix.epos.connect.fiskaly.data.authentication.AuthResponse
import me.torvilix.epos.connect.fiskaly.data.client.ClientList
import me.torvilix.epos.connect.fiskaly.data.client.register.AdminPUK
import me.torvilix.epos.connect.fiskaly.data.client.register.ClientResponse
import me.torvilix.epos.connect.fiskaly.data.client.register.EMPTYBODY
import me.torvilix.epos.connect.fiskaly.data.client.register.PIN
import me.torvilix.epos.connect.fiskaly.data.client.register.SN
import me.torvilix.epos.connect.fiskaly.data.client.register.TSSState
import me.torvilix.epos.connect.fiskaly.data.tx.TxFinishState
import me.torvilix.epos.connect.fiskaly.data.tx.TxResponse
import me.torvilix.epos.connect.fiskaly.data.tx.TxState

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface FiskalyAPI {
    //Authentication Requests
    @POST("/api/v2/auth")
    suspend fun authenticate(@Body key:ApiKey):AuthResponse

    //TSS
    @PUT("/api/v2/tss/{tssId}")
    suspend fun createTSS(@Path("tssId") tssId:String, @Body body:EMPTYBODY):String
    /**
     * PATCH on the same path that createTSS PUTs to, with the body carrying the new TSS state.
     */
    @PATCH("/api/v2/tss/{tssId}")
    suspend fun initTSS(@Path("tssId") tssId:String, @Body body:TSSState):String
    //Auth as TSS Admin
    @POST("/api/v2/tss/{tssId}/admin/auth")
    suspend fun authAdmin(@Path("tssId") tssId:String, @Body body:PIN):AuthResponse
    /**
     * Changes the admin PIN with a PATCH whose body is AdminPUK.
     */
    @PATCH("/api/v2/tss/{tssId}/admin")
    suspend fun changePIN(@Path("tssId") tssId:String, @Body body: AdminPUK): String
    //Client
    @PUT("/api/v2/tss/{tssId}/client/{clientId}")
    suspend fun createClient(@Path("tssId") tssId:String, @Path("clientId") clientId:String, @Body body: SN): ClientResponse
    /**
     * Lists the clients registered under the given TSS.
     */
    @GET("/api/v2/tss/{tssId}/client")
    suspend fun listClient(@Path("tssId") tssId:String):ClientList

    //start tx
    @PUT("/api/v2/tss/{tssId}/tx/{guid}?tx_revision=1")
    suspend fun startTx(@Body body: TxState, @Path("tssId") tssId:String, @Path("guid") guid:String): TxResponse

    //finish tx
    @PUT("/api/v2/tss/{tssId}/tx/{txId}?tx_revision=2")
    suspend fun finishTx(@Body body: TxFinishState, @Path("tssId") tssId:String,  @Path("txId") txId:String): TxResponse
}
