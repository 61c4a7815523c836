/*
 * Retrofit interface for the payment terminal's REST endpoints, where request and response bodies
 * are raw strings. Because each path starts with "/", Retrofit resolves it from the host root of
 * the base URL.
 */
package me.torvilix.epos.hardware.igtpv;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * create an interface for the Endpoint (url endpoint).
 *
 */
interface TPVAPI {

    @POST("/v1/transactions/init")
    Call<String> init(@Body String data);

    @POST("/v1/transactions/payment")
    Call<String> payment(@Body String data);
    @POST("/v1/transactions/refund")
    Call<String> refund(@Body String data);

    @GET("/v1/transactions/last")
    Call<String> last();
    @GET("/v1/transactions/last/print")
    Call<String> lastPrint();
    @GET("/v1/reporting/totals")
    Call<String> totals();
    @GET("/v1/reporting/closure")
    Call<String> closure();
    @GET("/v1/reporting/details")
    Call<String> details();
    /**
     * Takes a print job string such as the JSON built by OrderPrinter.
     */
    @POST("/v1/device/printer")
    Call<String> print(@Body String data);
}
