/*
 * Declares the Retrofit calls for a payment service: posting payment and refund requests as JSON
 * bodies, and fetching one payment or refund by its id. Each call returns the raw response body as
 * a string.
 */
package me.torvilix.epos.connect.crypto;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface CryptoAPI {
    @POST("/api/payments")
    Call<String> pay(@Body JsonObject object);

    @POST("/api/refunds")
    Call<String> refund(@Body JsonObject object);

    @GET("/api/payments/{id}")
    Call<String> getPaymentResult(@Path("id") String id);

    @GET("/api/refunds/{id}")
    Call<String> getPefundResult(@Path("id") String id);

}
