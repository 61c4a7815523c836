/*
 * Builds one shared HTTP client for reaching the card-payment terminal and wraps it in Retrofit so
 * callers can create service interfaces through createService. The constructor configures OkHttp
 * with timeouts, a connection pool, no automatic retry, a listener that logs every call stage, a
 * header-adding interceptor and a request/response logging interceptor. It then reads the
 * CREDITCARDIP setting, picks http or https, and stores the result in BASE_URL and
 * CreditCardService4TPV.isLocal before building Retrofit. getInstance creates the instance on
 * first use, so those two static values only hold the terminal address after that first call.
 */
package me.torvilix.epos.hardware.igtpv;

import android.annotation.SuppressLint;
import android.util.Log;

import com.wbo.apk.TrustAllManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import me.torvilix.epos.SettingUtils;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class TPVApiHelper {

    private static final String TAG = "ApiHelper";

    /**
     * Created lazily by getInstance, so every service from it shares one client, one connection
     * pool and one base URL.
     */
    private static TPVApiHelper mInstance;
    private Retrofit mRetrofit;
    /**
     * Overwritten by every construction, and read by Retrofit once when the constructor builds it.
     */
    public static String BASE_URL = "";
    private OkHttpClient mHttpClient;

    public TPVApiHelper() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect and read time out after 120 s and writes after 200 s. With
        // retryOnConnectionFailure(false), a failed connection reaches callFailed and the caller
        // instead of being sent again by OkHttp.
        builder
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool())
                .sslSocketFactory(createSSLSocketFactory()).hostnameVerifier(new TrustAllHostnameVerifier())
                .retryOnConnectionFailure(false)
                .eventListener(new EventListener() {
                    @Override
                    public void callEnd(Call call) {
                        Log.e(TAG, "callend");
                        super.callEnd(call);
                    }

                    @Override
                    public void callFailed(Call call, IOException ioe) {
                        Log.e(TAG, "call faileded");
                        super.callFailed(call, ioe);
                    }

                    @Override
                    public void callStart(Call call) {
                        Log.e(TAG, "call start");
                        super.callStart(call);
                    }

                    @Override
                    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
                        Log.e(TAG, "connect end");
                        super.connectEnd(call, inetSocketAddress, proxy, protocol);
                    }

                    @Override
                    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
                        Log.e(TAG, "connect failed");
                        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
                    }

                    @Override
                    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
                        Log.e(TAG, "connect start");
                        super.connectStart(call, inetSocketAddress, proxy);
                    }

                    @Override
                    public void connectionAcquired(Call call, Connection connection) {
                        Log.e(TAG, "connect accepted");
                        super.connectionAcquired(call, connection);
                    }

                    @Override
                    public void connectionReleased(Call call, Connection connection) {
                        Log.e(TAG, "connect released");
                        super.connectionReleased(call, connection);
                    }

                    @Override
                    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
                        Log.e(TAG, "dns end");
                        super.dnsEnd(call, domainName, inetAddressList);
                    }

                    @Override
                    public void dnsStart(Call call, String domainName) {
                        Log.e(TAG, "dns start");
                        super.dnsStart(call, domainName);
                    }

                    @Override
                    public void proxySelectEnd(Call call, HttpUrl url, List<Proxy> proxies) {
                        Log.e(TAG, "proxy select end");
                        super.proxySelectEnd(call, url, proxies);
                    }

                    @Override
                    public void proxySelectStart(Call call, HttpUrl url) {
                        Log.e(TAG, "proxy select start");
                        super.proxySelectStart(call, url);
                    }

                    @Override
                    public void requestBodyEnd(Call call, long byteCount) {
                        Log.e(TAG, "request body end");
                        super.requestBodyEnd(call, byteCount);
                    }

                    @Override
                    public void requestBodyStart(Call call) {
                        Log.e(TAG, "request body start");
                        super.requestBodyStart(call);
                    }

                    @Override
                    public void requestFailed(Call call, IOException ioe) {
                        Log.e(TAG, "request failed");
                        super.requestFailed(call, ioe);
                    }

                    @Override
                    public void requestHeadersEnd(Call call, Request request) {
                        Log.e(TAG, "request headers end");
                        super.requestHeadersEnd(call, request);
                    }

                    @Override
                    public void requestHeadersStart(Call call) {
                        Log.e(TAG, "request headers start");
                        super.requestHeadersStart(call);
                    }

                    @Override
                    public void responseBodyEnd(Call call, long byteCount) {

                        Log.e(TAG, "respnnse body end");
                        super.responseBodyEnd(call, byteCount);
                    }

                    @Override
                    public void responseBodyStart(Call call) {

                        Log.e(TAG, "respnnse body start");
                        super.responseBodyStart(call);
                    }

                    @Override
                    public void responseFailed(Call call, IOException ioe) {
                        Log.e(TAG, "respnnse failed");
                        super.responseFailed(call, ioe);
                    }

                    @Override
                    public void responseHeadersEnd(Call call, Response response) {
                        Log.e(TAG, "respnnse headers end");
                        super.responseHeadersEnd(call, response);
                    }

                    @Override
                    public void responseHeadersStart(Call call) {
                        Log.e(TAG, "respnnse header start");
                        super.responseHeadersStart(call);
                    }

                    @Override
                    public void secureConnectEnd(Call call, Handshake handshake) {
                        Log.e(TAG, "secure connect end");
                        super.secureConnectEnd(call, handshake);
                    }

                    @Override
                    public void secureConnectStart(Call call) {
                        Log.e(TAG, "secure connect start");
                        super.secureConnectStart(call);
                    }
                })
                .writeTimeout(200, TimeUnit.SECONDS)
                .addInterceptor(new AddHeaderInterceptor())
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        Log.e(TAG, "req"+request.toString());
                        Response response = chain.proceed(request);
                        Log.e(TAG, "rep"+response.toString());
                        return response;
                    }
                })
                .addInterceptor(logging);

        String ip = SettingUtils.getInstance().getSetting("CREDITCARDIP", "127.0.0.1");
        BASE_URL = "https://"+ip;
        if(ip.startsWith("127.0.0.1")){
            // This static flag lives on another class, so building a helper also changes how that
            // class sees the current terminal.
            CreditCardService4TPV.isLocal= true;
            BASE_URL = "http://"+ip;
        }else if(ip.startsWith("192.168.3.157")){
            CreditCardService4TPV.isLocal= false;
            BASE_URL = "http://"+ip;
        }else{
            // Any other address keeps https, and isLocal is set false explicitly so a value left
            // by an earlier construction does not carry over.
            CreditCardService4TPV.isLocal= false;
        }

        // Built only after every builder option is set. Later changes to the builder would not
        // affect this client.
        mHttpClient = builder.build();

        // The scalars converter maps bodies to and from String and primitive types, so service
        // methods pass JSON as raw strings. The Content-Type header comes from
        // AddHeaderInterceptor.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(mHttpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }

    /**
     * Settings are read only on the first call. A later change to CREDITCARDIP takes effect only
     * if a new instance is built, since the public constructor rewrites BASE_URL and isLocal.
     */
    public static TPVApiHelper getInstance() {
        if (mInstance == null) {
            mInstance = new TPVApiHelper();
        }
        return mInstance;
    }

    /**
     * Delegates to Retrofit. Every proxy it returns uses mHttpClient and the base URL fixed when
     * this instance was constructed.
     */
    public <T> T createService(Class<T> service) {
        return mRetrofit.create(service);
    }

    @SuppressLint("TrulyRandom")
    private static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[] { new TrustAllManager() }, new SecureRandom());

            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
        }

        return ssfFactory;
    }

    private static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    /**
     * An inner class, tied to the enclosing helper instance, that is added to the client as an
     * application interceptor.
     */
    class AddHeaderInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {

            Request.Builder builder = chain.request().newBuilder();

            // addHeader appends rather than replaces, so a request that already carries X-SOURCE
            // or Content-Type ends up with two values for it.
            builder.addHeader(
                    "X-SOURCE",
                    "COMERCIA"
            );
            builder.addHeader(
                    "Content-Type",
                    "application/json"
            );

            // Proceeding with the rebuilt request passes the added headers to every later
            // interceptor and to the network.
            return chain.proceed(builder.build());
        }
    }

}
