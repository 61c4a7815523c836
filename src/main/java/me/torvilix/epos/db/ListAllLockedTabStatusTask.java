/*
 * Loads the status of tables and tabs in the background and hands the list to a LockedTableAdapter
 * on the UI thread. A server terminal reads TSManager's entries and adds the current order's own
 * table and tab; other terminals ask the server with a TS_GET request. onPostExecute passes the
 * list to the adapter whatever the outcome.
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

public class ListAllLockedTabStatusTask extends AsyncTask<Void, Integer, Boolean> {
	LockedTableAdapter adpater;

	String TAG = "TSTS";
	
	List<TableStatus> tss = new ArrayList<TableStatus>();
	
	public ListAllLockedTabStatusTask(LockedTableAdapter adpater) {
		this.adpater = adpater;
	}
	
	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Boolean doInBackground(Void... p1) {
		if(NetCheck.isServer()){
			return getFromLocal();
		}else{
			return getFromNet();
		}
	}
	
	public Boolean getFromNet(){
		try {
			// Replaces the list object itself rather than filling the existing one.
			tss = WSClient.getInstance().execClientList("TS_GET", null, TableStatus.class);

			Log.e("HKHK", "tss size "+ tss.size());
			return true;
		}catch (Exception e){
			return false;
		}
	}
	
	public Boolean getFromLocal(){
		try {
			tss.clear();
			tss.addAll(TSManager.getAllTS());
			// The current order's table and tab are added as separate entries, each with the
			// order's guest count, so an order that has both yields two entries.
			if(ePOSApplication.getCurrentOrder().tableID!=null){
				TableStatus ts = new TableStatus();
				ts.tableID = ePOSApplication.getCurrentOrder().tableID;
				ts.guestCount = ePOSApplication.getCurrentOrder().guests;
				tss.add(ts);
			}
			if(ePOSApplication.getCurrentOrder().tabName!=null){
				TableStatus ts = new TableStatus();
				ts.tab = ePOSApplication.getCurrentOrder().tabName;
				ts.guestCount = ePOSApplication.getCurrentOrder().guests;
				tss.add(ts);
			}
			return true;
		} catch (Exception e) {
			LogUtils.e(TAG, "error is" + e.getMessage());
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}
	@Override
	protected void onPostExecute(Boolean result) {
			// The result flag is ignored, so after a failure the adapter receives whatever tss
			// holds at that point.
			adpater.setData(tss);
	}
	
}
