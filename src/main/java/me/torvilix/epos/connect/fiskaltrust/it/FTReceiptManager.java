/*
 * Wraps FTReceiptAPI behind a lazily created shared instance and runs each call synchronously with
 * execute, so callers block until a response or the 120 second timeout; on Android this has to run
 * off the main thread. Failures are logged and swallowed, never thrown.
 */
package me.torvilix.epos.connect.fiskaltrust.it;

import android.util.Log;

import retrofit2.Response;

public class FTReceiptManager {

    private static FTReceiptManager instance = null;

    private FTReceiptAPI mApi = null;

    public FTReceiptManager(){
        try{
            mApi = FTReceiptApiHelper.getInstance().createService(FTReceiptAPI.class);
        }catch (Exception e){
            Log.e("HKHK", "error init "+ e.getMessage());
        }
    }

    public static FTReceiptManager getInstance(){
        if(instance == null){
            instance = new FTReceiptManager();
        }
        return instance;
    }

    /**
     * request and result are inserted as raw text with no escaping, so each must already be valid
     * JSON; e.g. "{}" and "[1]" give { "request":{}, "response":[1]}.
     */
    public void uploadData(String request, String result){
        String data = "{ \"request\":"+ request+", \"response\":"+result+"}";
        try{
            Log.e("FTRUSTR", data);
            Response<String> response = mApi.uploadData(data).execute();
            Log.e("FTRUSTR", "upload data result "+ response.body());
        }catch (Exception e){
            Log.e("FTRUSTR", "error "+ e.getMessage());
        }
    }

    /**
     * Returns the ticket text, or "" on any exception, including a null body on a non-success
     * response, where toString throws.
     */
    public String getTicket(String queueId, String queueItemId){
        try{
            Response<String> response = mApi.getTicket(queueId, queueItemId).execute();
            return response.body().toString();
        }catch (Exception e){
            Log.e("FTRUST", "sign error "+ e.getMessage());
        }
        return "";
    }

}
