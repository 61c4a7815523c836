/*
 * Checks on a background thread whether the current employee may log in on this terminal and, if
 * so, opens ScreenShowActivity on the first screen. The server terminal asks LoginData which
 * terminal holds the login, or uses its own ID when no clients are connected. A client sends a
 * LOGIN request and receives a terminal ID. onPostExecute compares that ID with this terminal's ID
 * and either calls success or shows an alert.
 */
package me.torvilix.epos.db;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.socketio.WSServer;
import me.torvilix.epos.socketio.data.LoginData;
import me.torvilix.epos.socketio.data.LoginInfo;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.LoginActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.utils.SettingsUtils;

public class LoginTask extends AsyncTask<Void, Integer, Long> {

	/**
	 * Read from the ALLOWLOGINMULTI setting in the constructor; when true, any non-null result is
	 * accepted.
	 */
	private boolean allowMultipleLogin = true;

	public LoginTask() {
		allowMultipleLogin = SettingsUtils.getValue("ALLOWLOGINMULTI", false);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPreExecute() {
		try{
			ePOSApplication.currentActivity.showProgressNew();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected Long doInBackground(Void... params) {
		if(ePOSApplication.IS_SERVER) {
			if(WSServer.getCLientSize()>0)
				return LoginData.getLoginedTermID(new LoginInfo(ePOSApplication.employee.recordID,  new Long(ePOSApplication.termID)));
			else
				return new Long(ePOSApplication.termID);
		} else {
			try{
				return WSClient.getInstance().execClient("LOGIN", new LoginInfo( ePOSApplication.employee.recordID,  new Long(ePOSApplication.termID)), Long.class);
			}
			catch(Exception e) {
				// A failed request yields null, which onPostExecute reports as Check Server!.
				return null;
			}
		}
	}

	@Override
	protected void onPostExecute(Long result) {
		try{
			ePOSApplication.currentActivity.hideProgressNew();
		}catch(Exception e) {
			e.printStackTrace();
		}
		Log.e("HKHK","returning " + result);
		if(result != null){
			// Login goes ahead when multiple logins are allowed or the returned ID is this
			// terminal's. A result of -1 is shown as a version mismatch and any other ID as the
			// terminal holding the login; for example, termID 3 and result 5 show Already Logined
			// on Term : 5 this: 3.
			if(allowMultipleLogin || ePOSApplication.termID == result.intValue())
				success();
			else{
				if(result == -1){
					LoginActivity.display.setText("");
					UIManager.alert("Client Version Not Matched Server", 20*1000);
				}else{
					LoginActivity.display.setText("");
					UIManager.alert("Already Logined on Term : " + result + " this: " + ePOSApplication.termID, 20*1000);

				}
			}

		}else{
			UIManager.alert("Check Server!", 20*1000);
		}
	}


	private void success(){
		try {
			Context context = ePOSApplication.currentActivity;
			LoginActivity.display.setText("");
			Intent t =  new Intent(context, ScreenShowActivity.class);
			long screenId = ePOSApplication.WBO_SCREEN_ID;
			long newSId = 0;
			// Kiosk mode starts at KIOSK_START_ID; otherwise the SCREENFIRST setting is used, and
			// an unparsable value leaves 0.
			if(ePOSApplication.KIOSK_MODE) {
				newSId = ePOSApplication.KIOSK_START_ID;
			} else {
				try {
					newSId = Long.parseLong(SettingsUtils.getString("SCREENFIRST", "0"));
				} catch (NumberFormatException e) {

				}
			}
			long jobScreenId;
			if(ePOSApplication.IS_HAND_HELD)
				jobScreenId=ePOSApplication.employee.jobCode.Screen8;
			else
				jobScreenId=ePOSApplication.employee.jobCode.Screen1;
			Log.e("HKHK", "check jcsid " + jobScreenId + " " + ePOSApplication.employee.jobCode.Name);
			// fall back to the job code screen when no valid first screen is set
			if(newSId == 0 || DataSource.getScreen(newSId) == null) {
				newSId = jobScreenId;
			}
			// If neither candidate exists in DataSource, the intent carries the current
			// WBO_SCREEN_ID. For example, if SCREENFIRST is 12 and screen 12 is missing but job
			// screen 4 exists, screen 4 opens and is stored as WBO_SCREEN_ID.
			if(DataSource.getScreen(newSId)!= null) {
				ePOSApplication.WBO_SCREEN_ID= (int)newSId;
				screenId = newSId;
			}
			t.putExtra("SCREENID", new Long(screenId));
			context.startActivity(t);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
