/*
 * Declares six suspend SOAP calls that all POST to one path of the Guestline web service, told
 * apart by a fixed SOAPAction header, and a lazily built Retrofit client that serves them. A
 * caller passes its own extra headers and a ready XML envelope as a String. The scalars converter
 * sends that string unchanged, and the non-strict SimpleXML converter reads the reply into the
 * method's response root class. The base URL is read from the GLURL setting once, when apiService
 * is first used, so a later change to GLURL does not reach the built client.
 */
package me.torvilix.epos.connect.guestlinekt

import me.torvilix.epos.connect.guestline.response.anallist.AnalListResponseRoot
import me.torvilix.epos.connect.guestline.response.bookingsearch.BookingSearchResponseRoot
import me.torvilix.epos.connect.guestline.response.login.LogInResponseRoot
import me.torvilix.epos.connect.guestline.response.paylist.PayListResponseRoot
import me.torvilix.epos.connect.guestline.response.posttoroom.PostToRoomResponseRoot
import me.torvilix.epos.connect.guestline.response.posttoroom.PostToZReadResponseRoot
import me.torvilix.epos.utils.SettingsUtils
import okhttp3.OkHttpClient
import org.simpleframework.xml.convert.AnnotationStrategy
import org.simpleframework.xml.core.Persister
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import java.util.concurrent.TimeUnit

/**
 * The SOAP calls of the Guestline PMS web service: the bodies are the XML strings of RestBody and
 * GuestLineManager, the answers are read into the response classes.
 */
interface GLAPI {
    @Headers("SOAPAction: \"http://tempuri.org/RLXSOAP19/RLXSOAP19/LogIn\"")
    @POST(GLAPIHelper.PATH)
    suspend fun login(@HeaderMap headers: Map<String, String>, @Body body: String): LogInResponseRoot

    @Headers("SOAPAction: \"http://tempuri.org/RLXSOAP19/RLXSOAP19/pmscfg_AnalList\"")
    @POST(GLAPIHelper.PATH)
    suspend fun anal(@HeaderMap headers: Map<String, String>, @Body body: String): AnalListResponseRoot

    @Headers("SOAPAction: \"http://tempuri.org/RLXSOAP19/RLXSOAP19/pmscfg_PayTypeList\"")
    @POST(GLAPIHelper.PATH)
    suspend fun payment(@HeaderMap headers: Map<String, String>, @Body body: String): PayListResponseRoot

    @Headers("SOAPAction: \"http://tempuri.org/RLXSOAP19/RLXSOAP19/pmsbkg_BookingSearch\"")
    @POST(GLAPIHelper.PATH)
    suspend fun bookingSearch(@HeaderMap headers: Map<String, String>, @Body body: String): BookingSearchResponseRoot

    @Headers("SOAPAction: \"http://tempuri.org/RLXSOAP19/RLXSOAP19/pmschg_PostToRoom\"")
    @POST(GLAPIHelper.PATH)
    suspend fun postToRoom(@HeaderMap headers: Map<String, String>, @Body body: String): PostToRoomResponseRoot

    @Headers("SOAPAction: \"http://tempuri.org/RLXSOAP19/RLXSOAP19/pmsped_PostZRead\"")
    @POST(GLAPIHelper.PATH)
    suspend fun zRead(@HeaderMap headers: Map<String, String>, @Body body: String): PostToZReadResponseRoot
}

/**
 * The client of the Guestline service at the setting GLURL.
 */
object GLAPIHelper {
    /**
     * Has no leading slash, so Retrofit appends it to the base URL's path. The base URL must end
     * in "/", as DEFAULT_URL does, or Retrofit rejects it.
     */
    const val PATH = "RLXSoapRouter/rlxsoap.asmx"
    const val DEFAULT_URL = "https://pmsws.eu.guestline.net/"

    val apiService: GLAPI by lazy {
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
        // Retrofit asks the converter factories in order. The scalars one takes the String bodies,
        // and the response root classes, which it does not handle, fall to SimpleXML. Its
        // non-strict mode skips XML elements with no mapped field, and its AnnotationStrategy
        // honours converter annotations on those classes.
        Retrofit.Builder()
            .baseUrl(SettingsUtils.getString("GLURL", DEFAULT_URL))
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(SimpleXmlConverterFactory.createNonStrict(Persister(AnnotationStrategy())))
            .build()
            .create(GLAPI::class.java)
    }
}
