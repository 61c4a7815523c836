/*
 * Builds, once per process, the Retrofit instance used to reach the receipt service. Each request
 * first passes an interceptor that adds cashbox id and access token headers, then a body-level
 * logger, over TLS 1.2 limited to two ECDHE-RSA AES-GCM suites. createService turns an API
 * interface such as FTReceiptAPI into callable stubs backed by that shared client.
 */
package me.torvilix.epos.connect.fiskaltrust.it;

import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class FTReceiptApiHelper {

    private static final String TAG = "ApiHelper";
    public static String BASE_URL = "https://receipts-sandbox.fiskaltrust.cloud/";
    /**
     * 120000/1000 gives 120, used as seconds for the connect, read, write and whole-call timeouts.
     */
    public static long TIMEOUT = 120000/1000L;

    private OkHttpClient mHttpClient;
    private Retrofit mRetrofit;

    private static FTReceiptApiHelper mInstance;

    /**
     * Copies each outgoing request and adds the two credential headers, reading the SignConfig
     * values at the time of each call.
     */
    class AddHeaderInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            builder.addHeader("cashboxid", SignConfig.FT_CASHBOX_ID);
            builder.addHeader("accesstoken", SignConfig.FT_ACCESS_TOKEN);

            return chain.proceed(builder.build());
        }
    }

    public FTReceiptApiHelper() {

        try {
            // Only servers offering TLS 1.2 with one of these two suites can connect; any other
            // handshake fails.
            ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .cipherSuites(
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256)
                    .build();


            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            // keep the access token out of the request log
            logging.redactHeader("accesstoken");

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Interceptors run in the order added, so the logger sees the request after the
            // credential headers are set.
            mHttpClient = builder
                    .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .callTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .connectionSpecs(Collections.singletonList(spec))
                    .addInterceptor(new AddHeaderInterceptor())
                    .addInterceptor(logging)
            .build();

            // The scalars converter passes String bodies and responses through as raw text, which
            // is why the API methods take and return String.
            mRetrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(mHttpClient)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();
        }catch (Exception e){
            // On any failure the fields stay null, so createService then throws
            // NullPointerException.
            Log.e("HKHK", "api error "+ e.getMessage());
        }

    }

    /**
     * Creates the helper on first call and returns that same one on every later call.
     */
    public static FTReceiptApiHelper getInstance(){
        if(mInstance == null) mInstance = new FTReceiptApiHelper();
        return mInstance;
    }

    public <T> T createService(Class<T> service){
        T client = mRetrofit.create(service);
        return client;
    }
}
