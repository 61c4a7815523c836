/*
 * Declares two Retrofit POST calls for till endpoints, register-or-update and transact, each
 * sending caller-supplied headers with a string body.
 */
package me.torvilix.epos.connect.fortress;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

interface FTAPI {
    @POST("/FGB_WebApplication/Acme/Production/api/Till/RegisterUpdateTill")
    Call<String> registerUpdateTill(@HeaderMap Map<String, String> headers, @Body String body);

    /**
     * Uses the same header and body shape as registration.
     */
    @POST("/FGB_WebApplication/Acme/Production/api/Till/Transact")
    Call<String> transact(@HeaderMap() Map<String, String> headers, @Body String body);
}
