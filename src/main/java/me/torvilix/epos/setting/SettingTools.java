/*
 * Fetches every preference from another till over the socket client, writes them into this
 * device's default shared preferences, then restarts the app. The public loadSetting() shows a
 * dialog labelled with this device's address prefix, where the user types the rest of the remote
 * address and a terminal ID. The private loadSetting(ip, tid) then points
 * ePOSApplication.SERVER_IP at that till, reconnects WSClient, waits on a background thread for
 * the connection and requests "PREF_GET_ALL". The reply is flattened by toMap and written by
 * copySharedPreference. If the request fails, the previous server IP is restored and a toast is
 * shown on the main thread.
 */
package me.torvilix.epos.setting;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.torvilix.epos.R;
import me.torvilix.epos.Utils;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.utils.NetworkUtils;

public class SettingTools {

    @SuppressLint("ApplySharedPref")
    public void copySharedPreference(Map<String,?> keys, String termID){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ePOSApplication.context);
        SharedPreferences.Editor editor = pref.edit();
        for(Map.Entry<String, ?> entry : keys.entrySet()){
            try {
                Object val = entry.getValue();
                String key = entry.getKey();
                Log.e("HKHK", "key " + key + " " + val.getClass().toString() + " " + val.toString());
                if (val instanceof Boolean) {
                    editor.putBoolean(key, new Boolean(val.toString()));
                } else if (val instanceof String) {
                    editor.putString(key, val.toString());
                } else if (val instanceof Integer) {
                    editor.putInt(key, new Integer(val.toString()));
                }
            }catch(Exception e){
                Log.e("HKHK", "copy error " + e.getMessage());
            }
        }
        // Written after the loop, so the typed terminal ID overrides any "TERMID" that came from
        // the remote till.
        editor.putString("TERMID", termID);
        // commit() is synchronous, so the values are stored before the caller goes on to
        // Utils.restart().
        editor.commit();
        Log.e("HKHK", "preference saved");
    }

    /**
     * Opens the address and terminal-ID dialog; nothing is fetched unless the positive button is
     * pressed.
     */
    public void loadSetting(){
        MaterialDialog dialog = new MaterialDialog.Builder(ePOSApplication.currentActivity)
                .theme(Theme.LIGHT)
                .title("Load Setting From Neteworked Till")
                .positiveText("OK")
                .negativeText("Cancel")
                .customView(R.layout.view_input_ip_term, true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                EditText ip = (EditText) dialog.getCustomView().findViewById(R.id.ip);
                EditText tid = (EditText) dialog.getCustomView().findViewById(R.id.tid);
                String ips = ip.getText().toString();
                String tids = tid.getText().toString();
                loadSetting(getPrefix() + ips, tids);
                dialog.dismiss();
            }
        }).build();
        // The custom view exists once build() has returned, so the prefix label can only be filled
        // in after build.
        TextView prefix = (TextView) dialog.getCustomView().findViewById(R.id.prefix);
        prefix.setText("Get Setting From IP " + getPrefix());
        dialog.show();

    }

    // Only flat values are kept; nested arrays and objects are skipped.
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator keysItr = object.keySet().iterator();
        while (keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);
            if (value instanceof JSONArray || value instanceof JSONObject) {
                continue;
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Recurses into nested arrays, but nested objects go through toMap, which drops their own
     * containers, so [[1,{"a":2,"b":[3]}]] becomes [[1,{a=2}]].
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    private void loadSetting(String ip, final String tid){
        try {
            // Kept so a failed fetch can point the app back at the server it used before.
            final String previousIp = ePOSApplication.SERVER_IP;
            ePOSApplication.SERVER_IP = ip;
            // connect() returns at once and connects on its own thread, which is why the worker
            // below polls isConnected().
            WSClient.getInstance().connect();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int retry = 0;
                    // Up to 100 checks 100 ms apart, about ten seconds. If the socket never
                    // connects, the loop ends with no toast and SERVER_IP still holds the new
                    // address.
                    while (retry < 100) {
                        if (!WSClient.getInstance().isConnected()){
                            try {
                                Log.e("HKHK", "not connected !");
                                Thread.sleep(100);
                                retry++;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        try {

                            // Blocks this worker for up to 20 seconds. A null result makes toMap
                            // throw on keySet(), which sends control to the catch below.
                            JSONObject result = WSClient.getInstance().execClient("PREF_GET_ALL", "", JSONObject.class);
                            Log.e("HKHK", "result is " + result);
                            Map<String, Object> keys = SettingTools.toMap(result);
                            copySharedPreference(keys , tid);
                            Log.e("HKHK", "all keys size " + keys.size());
                            // Restarts only after copySharedPreference has committed the copied
                            // values.
                            Utils.restart();
                        }catch(Exception e){
                            Log.e("HKHK", "get error " + e.getMessage());
                            ePOSApplication.SERVER_IP = previousIp;
                            // Toast must be shown from the main looper, so it is posted there from
                            // this worker thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ePOSApplication.context, "Failed to load setting from networked till", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        // Leaves after the first attempt made on a connected socket, whether it
                        // succeeded or failed.
                        break;
                    }
                }
            }).start();

        }catch(Exception e){
            Log.e("HKHK", "get key error " + e.getMessage());
        }
    }

    private String getPrefix(){
        String ip = NetworkUtils.getIPAddress(true);
        int end = ip.lastIndexOf(".");
        return ip.substring(0, end + 1);
    }
}
