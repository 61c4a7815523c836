/*
 * Logs the current employee out of this terminal in the background, then starts a fresh order and
 * returns to LoginActivity. The server records the logout through LoginData directly. A client
 * sends a LOGOUT request whose failure is ignored, so the screen always returns to login.
 */
package me.torvilix.epos.db;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.socketio.data.LoginData;
import me.torvilix.epos.socketio.data.LoginInfo;
import me.torvilix.epos.ui.activity.LoginActivity;

public class LogoutTask extends AsyncTask<Void, Integer, Boolean> {

	public LogoutTask() {
		
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPreExecute() {
	}
	@Override
	protected Boolean doInBackground(Void... params) {
		if(ePOSApplication.IS_SERVER) {
			LoginData.logout(new LoginInfo(ePOSApplication.employee.recordID, new Long(ePOSApplication.termID)));
		} else {
			try{
				WSClient.getInstance().execClient("LOGOUT", new LoginInfo( ePOSApplication.employee.recordID,  new Long(ePOSApplication.termID)), String.class);
			}
			catch(Exception e) {
			}
		}
		Log.e("W-BO","logout data done");
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A new empty Order replaces the current one before LoginActivity opens, so the next
		// employee starts with an empty order.
		ePOSApplication.setCurrentOrder(new Order());
		Log.e("HKHK", "LOGOUT and NEW ORDER");
		success();
	}

	private void success(){
		Context context = ePOSApplication.currentActivity;
	 	Intent t =  new Intent(context, LoginActivity.class);
		context.startActivity(t);
	}

}
