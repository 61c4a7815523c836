/*
 * Builds the Retrofit instance of the signing service once, from the SignConfig values current at
 * that moment; every service from createService shares it. Each request gets the cash box headers.
 * A logging interceptor then copies the whole exchange into an in-memory buffer, and saveLog
 * appends the buffer to a daily file and empties it.
 */
package me.torvilix.epos.connect.fiskaltrust;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import me.torvilix.epos.connect.fiskaltrust.it.SignConfig;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The shared Retrofit client of the signing service at SignConfig.FT_END_POINTS; each request
 * carries the cash box id and access token. The exchange log is kept until saveLog writes it.
 */
public class FiskalTrustApiHelper {
    /**
     * In seconds, for connect, read and write alike. It is read in the constructor, so only
     * clients built afterwards see a change.
     */
    public static long TIMEOUT = 60;
    public static String LOG_FOLDER = "/sdcard/ftlog/";
    /**
     * Created by the first getInstance call. The base address in SignConfig is fixed into the
     * client at that moment.
     */
    private static FiskalTrustApiHelper mInstance;
    /**
     * Shared by the OkHttp threads that log and by saveLog, so every access locks it.
     */
    private final StringBuilder log = new StringBuilder();
    private Retrofit mRetrofit;

    public FiskalTrustApiHelper() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                synchronized (log) {
                    log.append(message).append('\n');
                }
            }
        });
        // BODY level records the headers and bodies of both requests and responses.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // The logger runs after the header interceptor and so sees the accesstoken header; its
        // value is masked in the buffer.
        logging.redactHeader("accesstoken");
        // Interceptors run in the order they are added, so the logging one sees the request with
        // the cash box headers already in place.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request.Builder builder = chain.request().newBuilder();
                        // The header values are read from SignConfig on each request, so a changed
                        // cash box id or token applies to the next request, unlike the base
                        // address.
                        builder.addHeader("cashboxid", SignConfig.FT_CASHBOX_ID);
                        builder.addHeader("accesstoken", SignConfig.FT_ACCESS_TOKEN);
                        return chain.proceed(builder.build());
                    }
                })
                .addInterceptor(logging)
                .build();
        // Retrofit needs a base address ending in '/'. For example, a value ending in "api"
        // becomes "api/", while one ending in "api/" is kept as it is.
        String base = SignConfig.FT_END_POINTS.endsWith("/") ? SignConfig.FT_END_POINTS : SignConfig.FT_END_POINTS + "/";
        mRetrofit = new Retrofit.Builder()
                .baseUrl(base)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }

    public static FiskalTrustApiHelper getInstance() {
        if (mInstance == null) mInstance = new FiskalTrustApiHelper();
        return mInstance;
    }

    public <T> T createService(Class<T> service) {
        return mRetrofit.create(service);
    }

    /**
     * The buffer is copied and cleared under the lock, and the file is written outside it, so
     * logging threads do not wait on file I/O.
     */
    public void saveLog() {
        String text;
        synchronized (log) {
            text = log.toString();
            log.setLength(0);
        }
        File dir = new File(LOG_FOLDER);
        if (!dir.exists()) dir.mkdirs();
        // The file is named by the day in yyyyMMdd form and opened in append mode, so each call
        // that day adds to one file. On an I/O error the copied text is lost, because the buffer
        // was already cleared.
        try (FileWriter fw = new FileWriter(new File(dir, new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log"), true)) {
            fw.write(text);
        } catch (IOException e) {
            Log.e("FTRUST", "save log " + e.getMessage());
        }
    }
}
