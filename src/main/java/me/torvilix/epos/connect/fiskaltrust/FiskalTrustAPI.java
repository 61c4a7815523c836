package me.torvilix.epos.connect.fiskaltrust;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * The signing service of the cash box; bodies are raw JSON strings.
 */
public interface FiskalTrustAPI {
    /**
     * The String body goes out as given, and the reply comes back unparsed through the scalars
     * converter.
     */
    @Headers({
            "Content-Type: application/json"
    })
    @POST("json/v1/sign")
    Call<String> sign(@Body String data);
}
