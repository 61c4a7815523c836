package me.torvilix.epos.ticketing.ft

import me.torvilix.epos.ticketing.ft.data.Base
import me.torvilix.epos.ticketing.ft.data.addPost
import me.torvilix.epos.utils.SettingsUtils
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The token answer of the Future Ticketing API.
 */
data class FTToken(val token: String?)

/**
 * The Future Ticketing API calls of FTManager: the token from the account key and secret
 * (settings FTKEY, FTSECRET), events with their products, delivery and site lists, and the order
 * checkout.
 */
interface FTApi {
    /**
     * Kotlin evaluates the defaults at each call, so the current FTKEY and FTSECRET settings are
     * sent, or "" when unset.
     */
    @GET("v1/private/token")
    suspend fun getToken(
        @Query("key") key: String = SettingsUtils.getString("FTKEY", ""),
        @Query("secret") secret: String = SettingsUtils.getString("FTSECRET", "")
    ): Response<FTToken>

    @GET("v1/private/event")
    suspend fun getEvent(@HeaderMap headers: Map<String, String>): Response<Base>

    @GET("v1/private/delivery")
    suspend fun getDelivery(@HeaderMap headers: Map<String, String>): Response<Any>

    @GET("v1/private/site")
    suspend fun getSite(@HeaderMap headers: Map<String, String>): Response<Any>

    /**
     * The answer body is left untyped as Any.
     */
    @POST("v1/private/order")
    suspend fun prePost(@HeaderMap headers: Map<String, String>, @Body body: addPost): Response<Any>
}
