package me.torvilix.epos.fiscal;

import me.torvilix.epos.utils.SettingsUtils;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * The Italian fiscal printer's web service: an XML command in, its XML answer out. The printer's
 * address is the setting ITALYFISCALURL.
 */
public interface ItalyApi {
    /**
     * An interface field is static final, so the setting is read once, when the interface is
     * initialised. Retrofit needs the base URL to end in '/'.
     */
    String URL_BASE = SettingsUtils.getString("ITALYFISCALURL", "http://127.0.0.1:8085/");

    @Headers({"Content-Type: text/xml; charset=utf-8"})
    @POST("cgi-bin/fpmate.cgi")
    Call<ResponseBody> getSignature(@Body String xml);
}
