/*
 * Loads the current table statuses off the UI thread and hands them to a LockedTableAdapter. On
 * the server terminal the list comes from TSManager, plus entries for the current order's table
 * and tab. On a client it is requested over the socket connection with a TS_GET call. The adapter
 * receives the list in onPostExecute whatever the background result was.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.data.TableStatus;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.socketio.NetCheck;
import me.torvilix.epos.socketio.TSManager;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.ui.adapter.LockedTableAdapter;
import me.torvilix.epos.utils.LogUtils;

public class ListAllLockedTableStatusTask extends AsyncTask<Void, Integer, Boolean> {
    String TAG= "TSTS";
    /**
     * Filled by getFromLocal or getFromNet and passed as is to the adapter, so a network call that
     * throws before assigning it leaves this initial empty list.
     */
    List<TableStatus> tss = new ArrayList<>();
    LockedTableAdapter adpater;
    public ListAllLockedTableStatusTask(LockedTableAdapter adapter) {
        this.adpater = adapter;
    }
    @Override
    protected void onPreExecute() {
    }
    @Override
    protected Boolean doInBackground(Void... params) {

        if(NetCheck.isServer()) {
            return getFromLocal();
        } else {
            return getFromNet();
        }
    }

    public Boolean getFromNet() {
        try {
            tss = WSClient.getInstance().execClientList("TS_GET", null, TableStatus.class);
            Log.e("HKHK", "tss size " + tss.size());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public Boolean getFromLocal() {
        try {
            tss.clear();
            tss.addAll(TSManager.getAllTS());
            // The order open on this terminal is added as its own entry carrying only the table ID
            // or tab name and the guest count; when both a table and a tab are set, two entries
            // are added.
            if(ePOSApplication.getCurrentOrder().tableID!= null) {
                TableStatus ts = new TableStatus();
                ts.tableID = ePOSApplication.getCurrentOrder().tableID;
                ts.guestCount = ePOSApplication.getCurrentOrder().guests;
                tss.add(ts);
            }
            if(ePOSApplication.getCurrentOrder().tabName!= null) {
                TableStatus ts = new TableStatus();
                ts.tab = ePOSApplication.getCurrentOrder().tabName;
                ts.guestCount = ePOSApplication.getCurrentOrder().guests;
                tss.add(ts);
            }
        } catch(Exception e) {
            LogUtils.e(TAG, "error is" + e.getMessage());
            return false;
        }
        return true;
    }
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        adpater.setData(tss);
    }
}
