/*
 * Runs the same login check as LoginTask with three differences. It uses showProgress and
 * hideProgress. A failed client request returns this terminal's own ID, so the login goes ahead.
 * The first screen comes only from the SCREENFIRST setting, with no kiosk branch. onPostExecute
 * compares the result with this terminal's ID, and success picks the screen and starts
 * ScreenShowActivity.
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

public class LoginTaskNew extends AsyncTask<Void, Integer, Long> {

	private boolean allowMultipleLogin = true;

	public LoginTaskNew() {
		allowMultipleLogin = SettingsUtils.getValue("ALLOWLOGINMULTI", false);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPreExecute() {
		try{
			ePOSApplication.currentActivity.showProgress();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected Long doInBackground(Void... params) {
		if(ePOSApplication.IS_SERVER) {
			// With no clients connected the server uses its own ID, which passes the comparison in
			// onPostExecute.
			if(WSServer.getCLientSize()>0)
				return LoginData.getLoginedTermID(new LoginInfo(ePOSApplication.employee.recordID,  new Long(ePOSApplication.termID)));
			else
				return new Long(ePOSApplication.termID);
		} else {
			try{
				return WSClient.getInstance().execClient("LOGIN", new LoginInfo( ePOSApplication.employee.recordID,  new Long(ePOSApplication.termID)), Long.class);
			}
			catch(Exception e) {
				// Because this fallback equals termID, a client that cannot reach the server is
				// let in instead of being shown Check Server!.
				return new Long(ePOSApplication.termID);
			}
		}
	}

	@Override
	protected void onPostExecute(Long result) {
		try{
			ePOSApplication.currentActivity.hideProgress();
		}catch(Exception e) {
			e.printStackTrace();
		}
		Log.e("HKHK","returning " + result);
		if(result != null){
			if(allowMultipleLogin || ePOSApplication.termID == result.intValue())
				success();
			else{
				// A result of -1 is reported as a version mismatch; any other ID that is not this
				// terminal's means the employee is logged in on that terminal.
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
			// A missing or unparsable SCREENFIRST leaves 0, which hands the choice to the job code
			// screen: Screen8 on hand-helds, Screen1 otherwise.
			try{
				newSId = Long.parseLong(SettingsUtils.getString("SCREENFIRST", "0"));
			} catch(NumberFormatException e) {

			}
			long jobScreenId;
			if(ePOSApplication.IS_HAND_HELD)
				jobScreenId=ePOSApplication.employee.jobCode.Screen8;
			else
				jobScreenId=ePOSApplication.employee.jobCode.Screen1;
			Log.e("HKHK", "check jcsid " + jobScreenId);
			// fall back to the job code screen when no valid first screen is set
			if(newSId == 0 || DataSource.getScreen(newSId) == null) {
				newSId = jobScreenId;
			}
			// If the chosen ID has no screen in DataSource, the intent carries the current
			// WBO_SCREEN_ID unchanged.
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
