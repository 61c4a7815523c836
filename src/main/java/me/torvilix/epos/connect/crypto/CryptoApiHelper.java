/*
 * Builds the Retrofit client of the crypto pay service lazily, on the first getApiService call,
 * and returns that same instance afterwards. Responses can be read as raw strings or as
 * Gson-parsed objects.
 */
package me.torvilix.epos.connect.crypto;

import java.util.concurrent.TimeUnit;

import me.torvilix.epos.utils.SettingsUtils;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The client of the crypto pay service at the setting CRYPTOURL, with the merchant's key (setting
 * CRYPTOKEY) as bearer token.
 */
public class CryptoApiHelper {
    public static final CryptoApiHelper INSTANCE = new CryptoApiHelper();
    public static final String DEFAULT_URL = "https://pos-pay.example/";
    private CryptoAPI apiService;

    /**
     * Synchronized, so concurrent first calls build only one client. CRYPTOURL is read once, when
     * the client is built, so a later change of the setting does not reach the client that already
     * exists.
     */
    public synchronized CryptoAPI getApiService() {
        if (apiService == null) {
            // The interceptor reads CRYPTOKEY again on every request, so a changed key applies
            // from the next call on.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .addHeader("Authorization", "Bearer " + SettingsUtils.getString("CRYPTOKEY", ""))
                            .build()))
                    .build();
            // The scalars converter is registered first, so String bodies and results pass as raw
            // text and every other type falls through to Gson.
            apiService = new Retrofit.Builder()
                    .baseUrl(SettingsUtils.getString("CRYPTOURL", DEFAULT_URL))
                    .client(client)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(CryptoAPI.class);
        }
        return apiService;
    }
}
