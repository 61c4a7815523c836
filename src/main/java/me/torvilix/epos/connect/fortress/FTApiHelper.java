/*
 * Builds one shared Retrofit client for the Fortress server, taking its host, user name and
 * password from stored settings. The OkHttp client has 60-second timeouts, body logging and an
 * interceptor that adds Basic authentication to every request. Callers go through getInstance and
 * then createService to get typed API proxies bound to that client. If the constructor throws, the
 * error is only logged and mRetrofit stays null, so createService then throws
 * NullPointerException.
 */
package me.torvilix.epos.connect.fortress;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Log;

import com.wbo.apk.TrustAllManager;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import me.torvilix.epos.SettingUtils;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class FTApiHelper {
    private static final String TAG = "ApiHelper";
    /**
     * The constructor overwrites this static with the FTSERVERIP setting, so it holds the host of
     * the most recently built helper; both forms end in a slash, as Retrofit requires of a base
     * URL.
     */
    public static String BASE_URL = "https://203.0.113.10/";
    private String user = "YOUR_USER";
    private String password = "YOUR_PASSWORD";
    private OkHttpClient mHttpClient;
    private Retrofit mRetrofit;
    private static FTApiHelper mInstance;

    public FTApiHelper(){
        try{
            BASE_URL = "https://"+SettingUtils.getInstance().getSetting("FTSERVERIP", "203.0.113.10")+"/";
            user = SettingUtils.getInstance().getSetting("FTUSER", "YOUR_USER");
            password = SettingUtils.getInstance().getSetting("FTPASSWORD", "YOUR_PASSWORD");
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            // Application interceptors run in the order they were added, so this logger sees each
            // request before AddHeaderInterceptor attaches Authorization.
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS).addInterceptor(httpLoggingInterceptor).addInterceptor(new AddHeaderInterceptor());
            Log.e("HKHK", "builder created");

            mHttpClient = builder.build();

            mRetrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(mHttpClient)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();
        }catch(Exception e){
            Log.e("HKHK", "api error "+e.getMessage());
        }

    }

    /**
     * Settings are read only when the instance is built, so later changes to server address or
     * credentials take effect only if a new FTApiHelper is constructed.
     */
    public static FTApiHelper getInstance(){
        if(mInstance == null){
            mInstance = new FTApiHelper();
        }
        return mInstance;

    }

    public <T> T createService(Class<T> serviceClass) {
        return mRetrofit.create(serviceClass);
    }

    /**
     * Any exception while creating or initialising the TLS context is swallowed, and then null is
     * returned.
     */
    @SuppressLint("TrulyRandom")
    private static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{new TrustAllManager()}, new SecureRandom());

            ssfFactory = sc.getSocketFactory();
        } catch (Exception ignore) {
        }

        return ssfFactory;
    }

    private String getBase64User(){
        // For user u and password p this encodes the bytes of u:p to dTpw and returns Basic dTpw;
        // NO_WRAP keeps a line break out of the header value.
        String authorization = "Basic "+Base64.encodeToString((user+":"+password).getBytes(), Base64.NO_WRAP);
        return authorization;

    }

    /**
     * As an inner class it reads the helper's current user and password each time a request passes
     * through.
     */
    class AddHeaderInterceptor implements Interceptor {

        @Override public Response intercept(Interceptor.Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            builder.addHeader("Authorization", getBase64User());
            Response response = chain.proceed(builder.build());
            return response;
        }
    }
}
