/*
 * Talks to a local fiscal service on port 5618 through Retrofit. The Retrofit instance and its
 * EFRApi proxy are built lazily on first use and kept in static fields. checkConnection returns
 * the state call as an RxJava Observable, while getSign runs the signing call synchronously and
 * turns the parsed EFRResult into a short tagged string. Any exception in getSign clears the
 * Retrofit field, so the next call builds a new client.
 */
package me.torvilix.epos.fiscal;

import android.util.Log;

import com.alibaba.fastjson.JSON;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

import me.torvilix.epos.fiscal.model.EFRResult;
import me.torvilix.epos.fiscal.model.Tag;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class SignatureFetcher {
    private static Retrofit retrofit = null;
    private static EFRApi efrApi;
    public static final String URL = "http://localhost:5618/register";


    public static Observable checkConnection() {
        if(retrofit == null){
            buildRetrofit();
        }
        return efrApi.getState();

    }

    private static void buildRetrofit(){
        try {
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            // Connect and write each allow 20 s and read allows 30 s, so getSign can hold the
            // calling thread about that long per phase.
            httpClient.connectTimeout(20, TimeUnit.SECONDS);
            httpClient.writeTimeout(20, TimeUnit.SECONDS);
            httpClient.readTimeout(30, TimeUnit.SECONDS);
            OkHttpClient client = httpClient.build();
            // The scalars converter handles plain String bodies, and the RxJava2 adapter lets
            // EFRApi methods return Observable.
            retrofit = new Retrofit.Builder()
                    .baseUrl("http://localhost:5618")
                    .client(client)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            efrApi = retrofit.create(EFRApi.class);

        }catch(Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Returns "FIS@<Code>;" followed by "MSG@<Value>;" for each tag; for example, Code "0" with
     * tags "a" and "b" gives "FIS@0;MSG@a;MSG@b;". Returns "" when the response has no fis block
     * or any step throws.
     */
    public static String getSign(String order){
        String errorMessage = "";
        try {
            if(retrofit == null)
                buildRetrofit();
                Call<ResponseBody> c = efrApi.getSignature(order);
                // Blocks until the service answers or a timeout fires. For a non-2xx status
                // Retrofit's body() is null, which throws below and ends in the catch.
                Response<ResponseBody> response = c.execute();
                Log.e("STUDY", "response "+response.code() + " " + response.message() + " " + response.toString());
                String fiscalResult = response.body().string();
                Log.e("STUDY", "efr string "+fiscalResult);
                // fastjson maps the raw response text onto EFRResult.
                EFRResult result = JSON.parseObject(fiscalResult, EFRResult.class);
                if(result.trac.fis != null) {
                    Log.e("STUDY", "Code :" + result.trac.result.RC + " error " + result.trac.result.ErrorCode + " code " + result.trac.fis.Code + (result.trac.fis.tag != null ? " tags : " + result.trac.fis.tag.length : ""));
                    errorMessage =  "FIS@"+ result.trac.fis.Code+";";
                    if(result.trac.fis.tag!= null && result.trac.fis.tag.length>0){
                        for(int i=0;i<result.trac.fis.tag.length;i++){
                            errorMessage += "MSG@"+ result.trac.fis.tag[i].Value+";";
                        }
                    }
                    Log.e("STUDY", "FINAL sign is " + errorMessage);
                    return errorMessage;
                }
        }catch(Exception e){
            Log.e("STUDY", "exception " + e.getMessage());
            // Clearing retrofit makes the next getSign or checkConnection call buildRetrofit
            // again.
            retrofit = null;
        }
        return errorMessage;
    }


}
