package me.torvilix.epos.fiscal;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * The local fiscal registration service: its state, and the signature of a transaction (JSON in,
 * EFRResult JSON out).
 */
public interface EFRApi {
    /**
     * The paths are relative, so the Retrofit base URL decides which service answers.
     */
    @GET("state")
    Observable<String> getState();

    /**
     * This returns a Call, so the caller decides whether to run it synchronously or queue it.
     */
    @Headers({"Content-Type: application/json"})
    @POST("register")
    Call<ResponseBody> getSignature(@Body String order);
}
