/*
 * Runs a background loop that POSTs a ping to the back office over HTTPS, passing store, terminal,
 * pending-upload state, TID, MAC address and app version as query parameters. startJob starts one
 * thread that calls bgJob forever. Each pass sets isWorkingOnit while the request is in flight,
 * logs the response code or the error, always disconnects, and then sleeps PING_WBO_MINUTES
 * minutes. Two helpers read the latest Z function log through the DAO and keep its time and remark
 * in fields after the first lookup.
 */
package me.torvilix.epos.db;

import android.app.Application;
import android.util.Log;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import me.torvilix.epos.FunctionList;
import me.torvilix.epos.Version;
import me.torvilix.epos.data.FunctionLog;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.ThreadUtils;

public class WBOBGCheckMenuTask {

    private Application context;

    private String wbourl = ".backoffice.example/api/pos/ping";

    public WBOBGCheckMenuTask(Application context){
        this.context = context;
    }

    /**
     * Appends the parameters to the host and path. battery_level and device_type are fixed values,
     * while the rest are read from ePOSApplication on every call, so each ping carries current
     * values.
     */
    private String getURL(String urlPath){
        return  "https://" + ePOSApplication.WBO_SITE_NAME + urlPath + "?" +
                "store=" + ePOSApplication.WBO_STORE_NUMBER +
                "&terminal=" + ePOSApplication.termID +
                "&files_pending=" + ePOSApplication.hasWBOUploadFiles() +
                "&battery_level=100" +
                "&tid=" + ePOSApplication.TID +
                "&serial_number=" + ePOSApplication.MAC_ADDRESS +
                "&device_type=R10" +
                "&version=" + Version.getVersion();
    }

    /**
     * bgJob skips a request while this is true, and clears it in the finally block so a failed
     * ping cannot leave it stuck.
     */
    public AtomicBoolean isWorkingOnit = new AtomicBoolean(false);

    /**
     * Every call starts a new endless thread, so calling this twice gives two ping loops that
     * share isWorkingOnit.
     */
    public void startJob(){
        ThreadUtils.newThread(new Runnable() {
            @Override
            public void run() {
                bgJob();
            }
        }, getClass().getName() + "CHECK").start();
    }

    private void bgJob(){
        while(true){
            if(!isWorkingOnit.get()) {
                HttpsURLConnection conn = null;
                URL url = null;
                try {
                    isWorkingOnit.set(true);
                    String urlPath = wbourl;
                    String formatedUrl = getURL(urlPath);
                    Log.e("HKHKHKPING", "checking url " + formatedUrl);
                    url = new URL(formatedUrl);
                    conn = (HttpsURLConnection) url.openConnection();

                    // These 5000 ms limits cap how long one ping can hold the loop before it moves
                    // on to the sleep.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("POST");

                    conn.connect();
                    // getResponseCode sends the empty POST and waits for the status; the response
                    // body is never read.
                    int responseCode = conn.getResponseCode();
                    Log.e("PINGPING", "  " + responseCode);
                }catch (Exception e) {
                    Log.e("PINGPING", "result error " + e);
                } finally {
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (url != null) {
                        url = null;
                    }
                    isWorkingOnit.set(false);
                }
            }
            try{
                // The sleep also runs after a failed or skipped pass. For example, with
                // PING_WBO_MINUTES = 5 the thread waits 300000 ms.
                Thread.sleep(ePOSApplication.PING_WBO_MINUTES*60*1000);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Both values are cached after the first lookup and never refreshed, so a later Z is not seen
     * by this instance.
     */
    private String lastZ = null;
    private String lastZNo = null;
    DateFormat DAYTIMEF = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private String getLastZTime(){
        if(lastZ!=null){
            return lastZ;
        }
        try {
            // Fetches every FunctionLog row whose functionID is Z and takes the last element as
            // the latest, so it depends on the order the query returns.
            List<FunctionLog> flogs = DAO.getInstance().getDao(FunctionLog.class).queryForEq("functionID", FunctionList.Z);
            if(flogs!=null && flogs.size()>0 ){
                FunctionLog flog = flogs.get(flogs.size()-1);
                lastZ = DAYTIMEF.format(flog.recordTime);
            }else{
                // A fixed fallback time is used when there is no Z record or the query throws.
                lastZ = "2019-06-01-01-01-01";
            }
        }catch(Exception e){
            lastZ = "2019-06-01-01-01-01";
        }
        return lastZ;
    }

    private String getLastZNo(){
        if(lastZNo!=null){
            return lastZNo;
        }
        try {
            List<FunctionLog> flogs = DAO.getInstance().getDao(FunctionLog.class).queryForEq("functionID", FunctionList.Z);
            if(flogs!=null && flogs.size()>0 ){
                FunctionLog flog = flogs.get(flogs.size()-1);
                lastZNo = flog.remark;
            }else{
                // "0" is used as the number when no Z record exists or the lookup fails.
                lastZNo = "0";
            }
        }catch(Exception e){
            lastZNo = "0";
        }
        return lastZNo;
    }
}
