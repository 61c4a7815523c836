/*
 * Builds two Retrofit services for fiskaly, each on first access. They differ only in that
 * apiService adds the bearer header. Each one reads FISKALYURL once, when it is first built, and
 * can read responses as raw strings or as Gson objects.
 */
package me.torvilix.epos.connect.fiskaly

import me.torvilix.epos.utils.SettingsUtils
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The fiskaly API clients: apiAuthService for authentication, apiService for the calls that carry
 * the cached token (APIBody.auth). The base address is the setting FISKALYURL.
 */
object FISAPIHelper {
    const val DEFAULT_URL = "https://kassensichv-middleware.fiskaly.com/"

    private fun client(withToken: Boolean): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
        // Only the token client gets the interceptor, so the authentication call goes out with no
        // Authorization header.
        if (withToken) {
            builder.addInterceptor { chain ->
                val req = chain.request().newBuilder()
                // APIBody.auth is read on each request, so a token stored after login applies at
                // once. While it is null, requests go out without the header.
                APIBody.auth?.let { req.addHeader("Authorization", "Bearer $it") }
                chain.proceed(req.build())
            }
        }
        return builder.build()
    }

    private fun build(withToken: Boolean): FiskalyAPI = Retrofit.Builder()
        .baseUrl(SettingsUtils.getString("FISKALYURL", DEFAULT_URL))
        .client(client(withToken))
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(FiskalyAPI::class.java)

    /**
     * Kotlin's default lazy is synchronized, so each service is built once even if several threads
     * reach it first together.
     */
    val apiAuthService: FiskalyAPI by lazy { build(false) }
    val apiService: FiskalyAPI by lazy { build(true) }
}
