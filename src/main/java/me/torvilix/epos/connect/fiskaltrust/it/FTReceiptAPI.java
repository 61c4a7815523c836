/*
 * Retrofit endpoints for the receipt service, using raw String bodies both ways.
 */
package me.torvilix.epos.connect.fiskaltrust.it;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface FTReceiptAPI {

    /**
     * Posts the given text unchanged as the JSON body and returns the raw response text.
     */
    @Headers({
        "Content-Type: application/json"
    })
    @POST("/v0/print")
    Call<String> uploadData(@Body String data);

    /**
     * The format query is fixed in the path, so every ticket is requested as esc-pos-57.
     */
    @GET("/v0/{qid}/{qsid}?format=application/esc-pos-57")
    @Headers({
            "Content-Type: application/json"
    })
    Call<String> getTicket(@Path("qid") String qid, @Path("qsid") String qsid);
}
